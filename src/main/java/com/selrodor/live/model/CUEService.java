/*
 * Gson-mapped service record with an id, a dateModified value and a trigger array. Fields absent
 * from the JSON keep Java defaults, so triggers may be null.
 */
package com.selrodor.live.model;

import com.google.gson.annotations.SerializedName;

public class CUEService {
    @SerializedName("serviceId")
    private int mId;
    @SerializedName("dateModified")
    private long mModified;
    @SerializedName("triggers")
    private CUETrigger[] mTriggers;

    public int getId() {
        return mId;
    }
    public long getModifiedDate() {
        return mModified;
    }
    public CUETrigger[] getTriggers() {
        return mTriggers;
    }
}
