/*
 * Holds the title and three right-hand body texts of a selfie camera instructional view, which
 * Gson fills from keys prefixed SC_instructionalView.
 */
package com.selrodor.live.model.settings;

import com.google.gson.annotations.SerializedName;

public class SelfieCamInstructionalView {

    @SerializedName("SC_instructionalViewTitle")
    private String mTitle;

    @SerializedName("SC_instructionalViewBodyRight1")
    private String mRight1;

    @SerializedName("SC_instructionalViewBodyRight2")
    private String mRight2;

    @SerializedName("SC_instructionalViewBodyRight3")
    private String mRight3;
}
