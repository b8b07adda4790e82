package com.selrodor.engine;

import android.media.AudioSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;

/**
 * The test device's audio output runs at 48 kHz, so AudioManager reports an output sample rate
 * that can carry near-ultrasound (Robolectric's own shadow leaves it at 0).
 */
@Implements(AudioSystem.class)
public class ShadowUltrasoundAudioSystem extends ShadowAudioSystem {
    public static final int SAMPLE_RATE = 48000;

    @Implementation
    protected static int getPrimaryOutputSamplingRate() {
        return SAMPLE_RATE;
    }
}
