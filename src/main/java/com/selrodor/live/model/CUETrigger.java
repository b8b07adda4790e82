/*
 * Gson-mapped trigger symbol and time offset. getTimeOffset scales the float by 1000 and
 * truncates, so 1.25 becomes 1250.
 */
package com.selrodor.live.model;

import com.google.gson.annotations.SerializedName;

public class CUETrigger {
    @SerializedName("symbolString")
    private String mSymbol;
    @SerializedName("timeOffset")
    private float mTimeOffset;

    public String getSymbol() {
        return mSymbol;
    }

    public long getTimeOffset() {
        return (long)(mTimeOffset * 1000);
    }
}
