package com.selrodor.engine;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The test device's speaker: a 48 kHz output that counts the 16-bit samples written to it and the
 * tracks released (Robolectric's own shadow reports no output rate and drops short writes).
 */
@Implements(AudioTrack.class)
public class ShadowUltrasoundAudioTrack extends ShadowAudioTrack {
    private static final AtomicLong samplesWritten = new AtomicLong();

    private static final AtomicLong tracksReleased = new AtomicLong();

    public static long getSamplesWritten() {
        return samplesWritten.get();
    }

    public static long getTracksReleased() {
        return tracksReleased.get();
    }

    @Implementation
    protected static int native_get_output_sample_rate(int streamType) {
        return ShadowUltrasoundAudioSystem.SAMPLE_RATE;
    }

    @Implementation
    protected int native_get_playback_rate() {
        return ShadowUltrasoundAudioSystem.SAMPLE_RATE;
    }

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
        samplesWritten.addAndGet(sizeInShorts);
        return sizeInShorts;
    }

    @Implementation
    protected void native_release() {
        tracksReleased.incrementAndGet();
    }
}
