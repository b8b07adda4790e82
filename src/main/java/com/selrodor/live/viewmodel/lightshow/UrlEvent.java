package com.selrodor.live.viewmodel.lightshow;

/**
 * An event carrying a url
 */
public final class UrlEvent extends ShowEvent {

    public final String url;

    /**
     * The dispatcher emits this type at once, even while others are queued.
     */
    UrlEvent(String url) {
        super(10);
        this.url = url;
    }

}
