/*
 * Holds a Gson-mapped message with a timestamp, a trigger string and a whole-second delay.
 */
package com.selrodor.live.model;

import com.google.gson.annotations.SerializedName;

public final class CueMqttPayload {
    @SerializedName("date")
    private final long timestamp;
    @SerializedName("delay_s")
    private final int delaySec;
    @SerializedName("trigger")
    private final String trigger;

    public CueMqttPayload(long timestamp, int delay, String trigger) {
        this.timestamp = timestamp;
        this.delaySec = delay;
        this.trigger = trigger;
    }

    public final long getDelay() {
        // The delay is stored in seconds and returned multiplied by 1000, so a delay_s of 3 yields
        // 3000.
        return delaySec * 1000;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final String getTrigger() {
        return trigger;
    }
}
