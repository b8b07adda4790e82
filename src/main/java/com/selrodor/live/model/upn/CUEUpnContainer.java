/*
 * Pairs a service with its UPN payload so trigger filtering can match it; its type is 1, the value
 * UpnController.start requires of a tone, and its length is the largest long.
 */
package com.selrodor.live.model.upn;

import com.selrodor.live.model.CUEService;
import com.selrodor.live.model.CUETriggerable;
import com.google.gson.annotations.SerializedName;

public class CUEUpnContainer implements CUETriggerable {

    @SerializedName("service")
    private CUEService mService;
    @SerializedName("upnJson")
    private CUEUpn mUpn;

    @Override
    public CUEService getService() {
        return mService;
    }

    public CUEUpn getUpn() {
        return mUpn;
    }

    @Override
    public long getLength() {
        return Long.MAX_VALUE;
    }

    @Override
    public int getType() {
        return 1;
    }
}
