/*
 * Holds the texts of an unavailable screen and of its update variant, which Gson fills from keys
 * prefixed unavailable; it declares no accessors.
 */
package com.selrodor.live.model.settings;

import com.google.gson.annotations.SerializedName;

public class CueUnavailable {

    /**
     * Fields with Update in their name come from unavailableUpdate keys; the rest come from plain
     * unavailable keys.
     */
    @SerializedName("unavailableUpdateTitle")
    private String mUpdateTitle;

    @SerializedName("unavailableUpdateButtonText")
    private String mUpdateButtonText;

    @SerializedName("unavailableUpdateText")
    private String mUpdateText;

    @SerializedName("unavailableButtonText")
    private String mButtonText;

    @SerializedName("unavailableTitle")
    private String mTitle;

    @SerializedName("unavailableDirectionsText")
    private String mDirectionsText;

    @SerializedName("unavailableText")
    private String mText;
}
