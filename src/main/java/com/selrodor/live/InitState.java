package com.selrodor.live;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds shared process-wide initialization state.
 */
public final class InitState {

    public static final String tag = null;
    /**
     * An AtomicBoolean, so one thread can test and set the flag without racing another.
     */
    public static final AtomicBoolean initialized = new AtomicBoolean(false);
}
