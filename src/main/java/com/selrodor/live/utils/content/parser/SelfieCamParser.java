package com.selrodor.live.utils.content.parser;

import com.selrodor.live.model.CUEServices;
import com.selrodor.live.model.selfiecam.SelfieCam;

import java.util.List;

/**
 * The SelfieCams of a CUEData by trigger symbol.
 */
public final class SelfieCamParser extends TriggerMapper<SelfieCam> {

    @Override
    List<SelfieCam> select(CUEServices services) {
        return services.getSelfieCams();
    }
}
