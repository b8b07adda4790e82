/*
 * Holds one UPN definition as Gson reads it from JSON: which content to show (images, a web page
 * or a map point), how images auto-swipe, its buttons, a cooldown, and texts and flags for a BLE
 * variant. The getters pass most values on unchanged, but both durations are turned from seconds
 * into milliseconds.
 */
package com.selrodor.live.model.upn;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public class CUEUpn {

    @SerializedName("type")
    private String mType;
    @SerializedName("autoSwipe")
    private boolean mAutoSwipe;
    @SerializedName("autoSwipeDuration_seconds")
    private float mAutoSwipeDuration;
    @SerializedName("images")
    private List<String> mImages;
    @SerializedName("url")
    private String mUrl;
    /**
     * Primitive coordinates read as 0.0 when the JSON has no such key, so a missing location looks
     * the same as a real point at zero.
     */
    @SerializedName("latitude")
    private double mLat;
    @SerializedName("longitude")
    private double mLng;
    @SerializedName("locationTitle")
    private String mLocationTitle;
    @SerializedName("locationSubtitle")
    private String mLocationSubtitle;
    @SerializedName("cooldown_seconds")
    private Float mCooldown;
    @SerializedName("buttons")
    private List<CUEUpnButton> mButtons;
    @SerializedName("bleEnabled")
    private boolean mBleEnabled;
    @SerializedName("bleTitle")
    private String mBleTitle;
    @SerializedName("bleSubtitle")
    private String mBleSubtitle;
    @SerializedName("bleBody")
    private String mBleBody;
    /**
     * A null value reads as false in the getter; the initializer gives true whenever the field is
     * not overwritten.
     */
    @SerializedName("bleShowOnTap")
    private Boolean mBleShowUpnOnTap = true;


    /**
     * Seconds to milliseconds, truncated: 2.5 gives 2500, and an absent value gives 0.
     */
    public long getAutoSwipeDuration() {
        return (long) (mAutoSwipeDuration * 1000);
    }

    public String getBleBody() {
        return mBleBody;
    }

    public boolean getBleShowUpnOnTap() {
        return mBleShowUpnOnTap != null && mBleShowUpnOnTap;
    }
    
    public String getBleSubtitle() {
        return mBleSubtitle;
    }

    public String getBleTitle() {
        return mBleTitle;
    }

    public List<CUEUpnButton> getButtons() {
        return mButtons;
    }

    /**
     * Same conversion as the swipe duration, but an absent value returns -1, which sets it apart
     * from a zero cooldown; 0.25 gives 250.
     */
    public long getCooldown() {
        return mCooldown != null ? (long) (mCooldown * 1000) : -1;
    }

    /**
     * An unmodifiable view, or null when absent; UpnController rejects an image UPN whose list is
     * null.
     */
    public List<String> getImages() {
        return mImages != null ? Collections.unmodifiableList(mImages) : null;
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

    public String getType() {
        return mType;
    }

    public String getUrl() {
        return mUrl;
    }

    public boolean isAutoSwipe() {
        return mAutoSwipe;
    }

    public boolean isBleEnabled() {
        return mBleEnabled;
    }
}
