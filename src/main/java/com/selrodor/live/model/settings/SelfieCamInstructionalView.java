package com.selrodor.live.model.settings;

import com.google.gson.u.c_2;

/**
 * Selfie camera instructional texts; the JSON keys carry the "SC_" prefix.
 */
public class SelfieCamInstructionalView {

    @c_2("SC_instructionalViewTitle")
    private String mTitle;

    @c_2("SC_instructionalViewBodyRight1")
    private String mRight1;

    @c_2("SC_instructionalViewBodyRight2")
    private String mRight2;

    @c_2("SC_instructionalViewBodyRight3")
    private String mRight3;
}
