package com.selrodor.live.viewmodel.lightshow;

/**
 * Modify the playback of what is currently rendered over the screen
 */
public final class PlaybackEvent extends ShowEvent {

    public static PlaybackEvent ON = new PlaybackEvent(true, null, null, null);
    /**
     * Uses phase 0 and period 50 with a duration of 100, which satisfies the period check.
     */
    public static PlaybackEvent BLINK = new PlaybackEvent(true, 100L);
    public static PlaybackEvent OFF = new PlaybackEvent(false, null, null, null);

    public final Boolean enabled;

    public final Integer period, phase;
    public final Long duration;

    PlaybackEvent(boolean enabled, Long duration) {
        // The period is 50, or the duration when that is shorter, so the period check holds.
        this(enabled, 0, duration == null ? 50 : (int) Math.min(50L, duration), duration);
    }

    PlaybackEvent(Boolean enabled, Integer phase, Integer period, Long duration) {
        super(2);

        // The check runs only when both values are set. For example, period 50 with duration 40
        // throws.
        if (period != null && duration != null) {
            if (period > duration)
                throw new IllegalArgumentException("Period cannot be greater than the duration");
        }

        this.enabled = enabled;
        this.phase = phase;
        this.duration = duration;
        this.period = period;
    }
}
