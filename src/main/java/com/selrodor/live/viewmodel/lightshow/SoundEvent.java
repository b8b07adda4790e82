package com.selrodor.live.viewmodel.lightshow;

/**
 * This event allow to play an url which is resolved to a sound
 */
public final class SoundEvent extends ShowEvent {

    public final String url;

    /**
     * The playback volume
     */
    public final float volume;
    public final long startTime;

    SoundEvent(String url, float volume) {
        super(9);
        this.url = url;
        this.volume = volume;
        // This records when the event was built, not when playback starts.
        this.startTime = System.currentTimeMillis();
    }

}
