package com.selrodor.live.viewmodel.lightshow;

/**
 * Base class of the events produced from a light show, identified by their type
 */
public abstract class ShowEvent {
    /**
     * Identifies the concrete event; subclasses pass a fixed number.
     */
    public final int type;

    public ShowEvent(int type) {
        this.type = type;
    }
}
