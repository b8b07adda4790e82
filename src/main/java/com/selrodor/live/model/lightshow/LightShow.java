/*
 * Holds a light show that Gson fills from JSON: three alert texts, a winner message, the service,
 * and a list of flashes read from the key "lightShowJson". As a CUETriggerable it reports a fixed
 * type code and a length. The length is the latest end time among its flashes.
 */
package com.selrodor.live.model.lightshow;

import com.selrodor.live.model.CUEService;
import com.selrodor.live.model.CUETriggerable;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public class LightShow implements CUETriggerable {

    /**
     * Each field keeps null when its key is absent from the JSON.
     */
    @SerializedName("alertBody")
    private String alertBody;

    @SerializedName("alertButtonTitle")
    private String alertButtonTitle;

    @SerializedName("alertTitle")
    private String alertTitle;

    @SerializedName("lightShowJson")
    private List<Flash> sequence;

    @SerializedName("service")
    private CUEService service;

    @SerializedName("winnerMessage")
    private String winnerMessage;

    public String getAlertBody() {
        return alertBody;
    }

    public String getAlertButtonTitle() {
        return alertButtonTitle;
    }

    public String getAlertTitle() {
        return alertTitle;
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public long getLength() {
        // Keeps the largest start plus duration over every flash, so overlapping flashes are not
        // added together. For example, flashes (0, 500) and (300, 400) end at 500 and 700, giving
        // 700; a missing or empty list gives 0.
        long length = 0;
        if (sequence == null) return 0;

        for (Flash flash : sequence) {
            long endTime = flash.getStartTime() + flash.getDuration();
            if (endTime > length) {
                length = endTime;
            }
        }

        return length;
    }

    public List<Flash> getSequence() {
        // Callers get a read-only view and cannot change the parsed list; a missing list yields an
        // empty list rather than null.
        return sequence != null ?
                Collections.unmodifiableList(sequence) :
                Collections.<Flash>emptyList();
    }

    @Override
    public CUEService getService() {
        return service;
    }

    public String getWinnerMessage() {
        return winnerMessage;
    }

}
