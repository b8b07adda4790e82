/*
 * Maps one UPN button from JSON with Gson; UpnController.onButtonClicked reads its action and then
 * only the fields that action uses.
 */
package com.selrodor.live.model.upn;

import com.google.gson.annotations.SerializedName;

public class CUEUpnButton {

    /**
     * Matched against "openUrl", "openMaps" and "dismiss"; any other value, or null, makes a click
     * do nothing.
     */
    @SerializedName("action")
    private String mAction;
    @SerializedName("title")
    private String mTitle;
    @SerializedName("url")
    private String mUrl;
    @SerializedName("latitude")
    private double mLat;
    @SerializedName("longitude")
    private double mLng;
    @SerializedName("locationTitle")
    private String mLocationTitle;
    @SerializedName("locationSubtitle")
    private String mLocationSubtitle;

    public String getAction() {
        return mAction;
    }

    public double getLat() {
        return mLat;
    }

    public double getLng() {
        return mLng;
    }

    public String getLocationSubtitle() {
        return mLocationSubtitle;
    }

    public String getLocationTitle() {
        return mLocationTitle;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getUrl() {
        return mUrl;
    }
}
