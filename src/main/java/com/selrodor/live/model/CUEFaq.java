/*
 * Holds a title and body text pair, filled either through the constructor or by Gson from the JSON
 * keys title and body.
 */
package com.selrodor.live.model;

import com.google.gson.annotations.SerializedName;

public class CUEFaq {
    @SerializedName("title")
    private String mTitle;
    @SerializedName("body")
    private String mBody;

    public CUEFaq(String title, String body) {
        mTitle = title;
        mBody  = body;
    }

    public String getBody() {
        return mBody;
    }

    public String getTitle() {
        return mTitle;
    }
}
