package com.selrodor.live.utils.content.parser;

import com.selrodor.live.model.CUEServices;
import com.selrodor.live.model.lightshow.LightShow;

import java.util.List;

/**
 * The LightShows of a CUEData by trigger symbol.
 */
public final class LightShowMapper extends TriggerMapper<LightShow> {

    @Override
    List<LightShow> select(CUEServices services) {
        return services.getLightShows();
    }
}
