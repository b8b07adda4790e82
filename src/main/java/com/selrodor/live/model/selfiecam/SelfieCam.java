package com.selrodor.live.model.selfiecam;

import com.selrodor.live.model.CUEService;
import com.selrodor.live.model.CUETriggerable;
import com.google.gson.u.c_2;

import java.util.Collections;
import java.util.List;

/**
 * Selfie camera trigger; delay and duration arrive in seconds as floats and are exposed in
 * milliseconds.
 */
public class SelfieCam implements CUETriggerable {

    @c_2("bottomImageURL")
    private String mBottomImageUrl;

    @c_2("delay")
    private float mDelay;

    @c_2("duration")
    private float mDuration;

    @c_2("filterJson")
    private List<Filter> mFilters;

    @c_2("forwardingBody")
    private String mForwardingBody;

    @c_2("forwardingTitle")
    private String mForwardingTitle;

    @c_2("forwardingURL")
    private String mForwardingURL;

    @c_2("hasNoFilterOption")
    private boolean mHasNoFilterOption;

    @c_2("shareText")
    private String mShareText;

    @c_2("titleText")
    private String mTitleText;

    @c_2("service")
    private CUEService service;

    public String getBottomImageUrl() {return mBottomImageUrl;}

    /**
     * Seconds to milliseconds, truncated toward zero: 1.5 gives 1500, 0.0004 gives 0.
     */
    public long getDelay() {
        return (long) (mDelay * 1000);
    }

    public long getDuration() {
        return (long) (mDuration * 1000);
    }

    /**
     * Unlike LightShow.getSequence this returns null, not an empty list, when no filters were
     * bound.
     */
    public List<Filter> getFilters() {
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

    /**
     * Total length is the delay plus the visible duration: 2.0 s delay and 5.0 s duration give
     * 7000.
     */
    @Override
    public long getLength() {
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

    public boolean hasNoFilterOption() {
        return mHasNoFilterOption;
    }

}
