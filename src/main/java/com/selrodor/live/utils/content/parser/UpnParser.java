package com.selrodor.live.utils.content.parser;

import com.selrodor.live.model.CUEServices;
import com.selrodor.live.model.upn.CUEUpnContainer;

import java.util.List;

/**
 * The CUEUpnContainers of a CUEData by trigger symbol.
 */
public final class UpnParser extends TriggerMapper<CUEUpnContainer> {

    @Override
    List<CUEUpnContainer> select(CUEServices services) {
        return services.getUpns();
    }
}
