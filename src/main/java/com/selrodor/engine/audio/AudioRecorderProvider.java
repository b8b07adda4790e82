/*
 * Builds a mono 16-bit AudioRecord at the device's native output sample rate. It returns null when
 * there is no AudioManager, the rate is not a number or is below 40000, or the record fails to
 * construct or initialize. AudioRecorder.start turns that null into an exception.
 */
package com.selrodor.engine.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

class AudioRecorderProvider {
    private static final String LOG_TAG = "AudioRecorderProvider";
    /**
     * By the sampling theorem, 40000 Hz captures frequencies up to 20000 Hz; slower native rates
     * are refused.
     */
    private static final int ULTRASONIC_SAMPLE_RATE = 40000;

    @WorkerThread
    private static AudioRecord configureAudioRecord(int optimalRate, int minBufferSize, int audioSource) {
        return new AudioRecord(audioSource, optimalRate, AudioFormat.CHANNEL_IN_MONO
                , AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
    }

    @Nullable
    @WorkerThread
    static AudioRecord newAudioRecord(@Nullable AudioManager audioManager, int audioSource) {
        if (audioManager == null) {
            Log.e(LOG_TAG, "AudioRecord failed to init. Could not instantiate AudioManager.");
            return null;
        }

        AudioRecorderUtils.dumpCuriosityValue(audioManager);
        // The output sample rate is used for recording too; a null or non-numeric property gives
        // no recorder.
        final String outputSampleRateStr = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);

        final int optimalRate;
        try {
            optimalRate = Integer.parseInt(outputSampleRateStr);
        } catch (NumberFormatException e) {
            return null;
        }
        Log.i(LOG_TAG, "(getAudioRecord) PROPERTY_OUTPUT_SAMPLE_RATE:" + outputSampleRateStr);

        if (optimalRate < ULTRASONIC_SAMPLE_RATE) {
            Log.w(LOG_TAG, "Seems your device doesn't support ultrasound (recording)");
            return null;
        }

        final int minBufferSize;
        try {
            minBufferSize = AudioRecord.getMinBufferSize(optimalRate, AudioFormat.CHANNEL_IN_MONO
                    , AudioFormat.ENCODING_PCM_16BIT);

            // A bad size is only logged and construction still goes ahead. A failure then lands
            // either in the state check or in the catch below.
            if (minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
                Log.e(LOG_TAG, "Can not get minimum buffer size for native device sample rate");
            }

            Log.i(LOG_TAG, "(getAudioRecord) AudioRecord.getMinBufferSize() = " + minBufferSize);
            final AudioRecord audioRecord = AudioRecorderProvider.configureAudioRecord(optimalRate, minBufferSize, audioSource);

            // indicates whether the audioRecord has been successfully initialized
            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                Log.i(LOG_TAG, "(getAudioRecord) AudioRecord() SUCCESSFUL!");
                AudioRecorderUtils.dumpAudioRecord(audioRecord);
                return audioRecord;
            } else {
                Log.e(LOG_TAG, "AudioRecord failed to init");
                // The uninitialized record is released before null is returned, so its native
                // resources are not held.
                audioRecord.release();
            }
        } catch (Exception e1) { // For AudioRecord
            Log.e(LOG_TAG, "Error creating AudioRecord");
            Log.e(LOG_TAG, "Shouldn't reach here! :| ");
        }
        return null;
    }
}
