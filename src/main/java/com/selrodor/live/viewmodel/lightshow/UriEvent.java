package com.selrodor.live.viewmodel.lightshow;

import android.net.Uri;

/**
 * Open a uri into a new action
 */
public final class UriEvent extends ShowEvent {

    public final Uri uri;
    public final boolean stream;

    /**
     * Set stream to true for flash type 42 and false for type 40.
     */
    UriEvent(Uri uri, boolean stream) {
        super(6);
        this.uri = uri;
        this.stream = stream;
    }
}
