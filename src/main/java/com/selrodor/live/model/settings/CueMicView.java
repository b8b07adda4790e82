package com.selrodor.live.model.settings;

import com.google.gson.u.c_2;

/**
 * Mic view texts bound from JSON; no accessors are defined in this class.
 */
public class CueMicView {

    @c_2("micViewSubtitle")
    private String mSubtitle;

    @c_2("micViewTitle")
    private String mTitle;

    @c_2("micViewBody")
    private String mBody;
}
