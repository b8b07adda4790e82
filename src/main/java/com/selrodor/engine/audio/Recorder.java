/*
 * Contract for an audio source: start and stop capture, report state, free resources and list the
 * permissions it needs. Factory builds instances bound to a listener and may return null.
 */
package com.selrodor.engine.audio;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface Recorder {
    boolean isRecording();

    void release();

    @NonNull
    String[] requiredPermissions();

    void startRecording();

    void stopRecording();

    interface Factory {
        @Nullable
        Recorder newInstance(@NonNull Context context, AudioDataReceivedListener listener);

        @NonNull
        String getType();
    }
}
