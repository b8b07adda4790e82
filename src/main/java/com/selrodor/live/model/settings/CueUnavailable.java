package com.selrodor.live.model.settings;

import com.google.gson.u.c_2;

/**
 * Texts for the unavailable screen, bound from JSON keys with the "unavailable" prefix; this class
 * defines no getters.
 */
public class CueUnavailable {

    @c_2("unavailableUpdateTitle")
    private String mUpdateTitle;

    @c_2("unavailableUpdateButtonText")
    private String mUpdateButtonText;

    @c_2("unavailableUpdateText")
    private String mUpdateText;

    @c_2("unavailableButtonText")
    private String mButtonText;

    @c_2("unavailableTitle")
    private String mTitle;

    @c_2("unavailableDirectionsText")
    private String mDirectionsText;

    @c_2("unavailableText")
    private String mText;
}
