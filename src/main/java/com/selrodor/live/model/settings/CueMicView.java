/*
 * Holds the title, subtitle and body texts of a mic view, which Gson fills from keys prefixed
 * micView.
 */
package com.selrodor.live.model.settings;

import com.google.gson.annotations.SerializedName;

public class CueMicView {

    @SerializedName("micViewSubtitle")
    private String mSubtitle;

    @SerializedName("micViewTitle")
    private String mTitle;

    @SerializedName("micViewBody")
    private String mBody;
}
