/*
 * Describes a live-managed session parsed from JSON: its service and the CUELiveTrigger list under
 * "liveManagerTriggers", where each trigger carries one flash.
 */
package com.selrodor.live.model.live;

import com.selrodor.live.model.CUEService;
import com.selrodor.live.model.CUETriggerable;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LiveController implements CUETriggerable {

    @SerializedName("service")
    private CUEService service;

    @SerializedName("liveManagerTriggers")
    private List<CUELiveTrigger> triggers;

    @Override
    public CUEService getService() {
        return service;
    }

    public List<CUELiveTrigger> getTriggers() {
        // Returns the parsed list itself, or null when the key is absent.
        return triggers;
    }

    @Override
    public int getType() {
        return 5;
    }

    @Override
    public long getLength() {
        // The length has no finite end; adding anything positive to it overflows to a negative
        // long.
        return Long.MAX_VALUE;
    }
}
