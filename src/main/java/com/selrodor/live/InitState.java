package com.selrodor.live;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds shared process-wide initialization state.
 */
public final class InitState {

    /**
     * Name of a bundled asset that LocalDataSource reads in debug mode instead of the saved data;
     * none is set.
     */
    public static final String debugAssetName = null;
    /**
     * Set when the app runs under UI tests: it turns on the data idling resource and turns off the
     * camera, the directions fade, the logo animation and error analytics.
     * An AtomicBoolean, so one thread can test and set the flag without racing another.
     */
    public static final AtomicBoolean testMode = new AtomicBoolean(false);
}
