/*
 * Holds a selfie camera activation that Gson fills from JSON: image, filter, forwarding, share and
 * title texts, a no-filter flag, and a delay and duration stored as floats. The delay and duration
 * getters scale these by 1000 into longs. getLength adds the two scaled values.
 */
package com.selrodor.live.model.selfiecam;

import com.selrodor.live.model.CUEService;
import com.selrodor.live.model.CUETriggerable;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public class SelfieCam implements CUETriggerable {

    @SerializedName("bottomImageURL")
    private String mBottomImageUrl;

    /**
     * Raw JSON numbers, kept as floats; read them through getDelay and getDuration, which scale
     * them.
     */
    @SerializedName("delay")
    private float mDelay;

    @SerializedName("duration")
    private float mDuration;

    @SerializedName("filterJson")
    private List<Filter> mFilters;

    @SerializedName("forwardingBody")
    private String mForwardingBody;

    @SerializedName("forwardingTitle")
    private String mForwardingTitle;

    @SerializedName("forwardingURL")
    private String mForwardingURL;

    @SerializedName("hasNoFilterOption")
    private boolean mHasNoFilterOption;

    @SerializedName("shareText")
    private String mShareText;

    @SerializedName("titleText")
    private String mTitleText;

    @SerializedName("service")
    private CUEService service;

    public String getBottomImageUrl() {return mBottomImageUrl;}

    public long getDelay() {
        // The result is truncated toward zero, so 1.5 gives 1500 and 0.0004 gives 0; a missing key
        // gives 0.
        return (long) (mDelay * 1000);
    }

    public long getDuration() {
        return (long) (mDuration * 1000);
    }

    public List<Filter> getFilters() {
        // Unlike LightShow.getSequence, this returns null when "filterJson" is absent, so callers
        // must check for null.
        return mFilters != null ? Collections.unmodifiableList(mFilters) : null;
    }

    public String getForwardingBody() {
        return mForwardingBody;
    }

    public String getForwardingTitle() {
        return mForwardingTitle;
    }

    public String getForwardingURL() {
        return mForwardingURL;
    }

    @Override
    public long getLength() {
        // Each part is truncated on its own and then added: delay 1.5 and duration 10.25 give 1500
        // + 10250 = 11750.
        return getDelay() + getDuration();
    }

    @Override
    public CUEService getService() {
        return service;
    }

    @Override
    public int getType() {
        return 3;
    }

    public String getShareText() {
        return mShareText;
    }

    public String getTitleText() {
        return mTitleText;
    }

    /**
     * False when the key is missing.
     */
    public boolean hasNoFilterOption() {
        return mHasNoFilterOption;
    }

}
