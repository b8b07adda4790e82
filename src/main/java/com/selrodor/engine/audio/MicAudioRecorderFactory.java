/*
 * Adapts AudioRecorder to Recorder.Factory under the type "cue:mic". newInstance may return null
 * when no AudioManager service is available.
 */
package com.selrodor.engine.audio;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Creates recorder for mic input
 */
public class MicAudioRecorderFactory implements Recorder.Factory {
    private static final String RECORDER_NAME = "cue:mic";

    @Nullable
    @Override
    public Recorder newInstance(@NonNull Context context, AudioDataReceivedListener listener) {
        return AudioRecorder.newInstance(context, listener);
    }

    @Override
    @NonNull
    public String getType() {
        return RECORDER_NAME;
    }
}
