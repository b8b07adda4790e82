/*
 * On/off show event of type 1 with an optional duration.
 */
package com.selrodor.live.viewmodel.lightshow;

/**
 * Toggle an on/off state
 */
public final class ToggleEvent extends ShowEvent {

    /**
     * Shared instances without duration
     */
    public static ToggleEvent ON = new ToggleEvent(true, null);
    public static ToggleEvent OFF = new ToggleEvent(false, null);

    public final boolean on;
    /**
     * Boxed so it can be null, as on the shared ON and OFF instances.
     */
    public final Long duration;

    ToggleEvent(boolean on, Long duration) {
        super(1);
        this.on = on;
        this.duration = duration;
    }
}
