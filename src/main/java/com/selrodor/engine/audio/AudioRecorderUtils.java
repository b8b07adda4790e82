package com.selrodor.engine.audio;

import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

class AudioRecorderUtils {
    private static final String LOG_TAG = "AudioRecorderUtils";

    private AudioRecorderUtils() {
    }

    /**
     * UNPROCESSED skips platform filtering that could drop high frequencies; it exists from API
     * 24, so older devices use MIC.
     */
    static int getAudioRecorderSource(boolean forceDefault) {
        if (forceDefault) {
            return MediaRecorder.AudioSource.DEFAULT;
        }

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? MediaRecorder.AudioSource.UNPROCESSED : MediaRecorder.AudioSource.MIC;
    }

    static void dumpAudioRecord(@NonNull AudioRecord audioInstance) {
        // Index matches the MediaRecorder.AudioSource constant value, so sources past UNPROCESSED
        // would be out of range.
        String[] audioSources = new String[]{
                "DEFAULT",           // (Default audio source)
                "MIC",               // Microphone audio source
                "VOICE_UPLINK",      // Voice call uplink (Tx)
                "VOICE_DOWNLINK",    // Voice call downlink (Rx)
                "VOICE_CALL",        // Voice call uplink + downlink
                "CAMCORDER",         //  Microphone audio source tuned for video recording, with the same orientation as the camera if available
                "VOICE_RECOGNITION", // Microphone audio source tuned for voice recognition
                "VOICE_COMMUNICATION", // Microphone audio source tuned for voice communications such as VoIP
                "REMOTE_SUBMIX",     // Audio source for a submix of audio streams to be presented remotely.
                "UNPROCESSED"  // Unprocessed microphone audio source
        };

        Log.i(LOG_TAG, "(getAudioRecord) getAudioSource() = " + audioSources[audioInstance.getAudioSource()]);
        Log.i(LOG_TAG, "(getAudioRecord) getSampleRate()  = " + audioInstance.getSampleRate());
        // getBufferSizeInFrames exists from API 23; -1 marks older devices in the log.
        int buffSize = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? -1 : audioInstance.getBufferSizeInFrames();
        Log.i(LOG_TAG, "(getAudioRecord) getBufferSizeInFrames()  = " + buffSize);
    }

    /**
     * Logs device capability properties for diagnosis only; returns nothing and changes no state.
     */
    static void dumpCuriosityValue(@NonNull AudioManager audioManager) {
        final String propSupportUnprocessed = Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                ? "N/A"
                : audioManager.getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED);
        final String propSupportNearMic = Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                ? "N/A"
                : audioManager.getProperty(AudioManager.PROPERTY_SUPPORT_MIC_NEAR_ULTRASOUND);
        final String propSupportNearSpeaker = Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                ? "N/A"
                : audioManager.getProperty(AudioManager.PROPERTY_SUPPORT_SPEAKER_NEAR_ULTRASOUND);
        // Always read, since this property needs no version check here.
        final String propFramesPerBuffer = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        Log.i(LOG_TAG, "(getAudioRecord) PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED:"
                + propSupportUnprocessed);
        Log.i(LOG_TAG, "(getAudioRecord) PROPERTY_SUPPORT_MIC_NEAR_ULTRASOUND:" + propSupportNearMic);
        Log.i(LOG_TAG, "(getAudioRecord) PROPERTY_SUPPORT_SPEAKER_NEAR_ULTRASOUND:"
                + propSupportNearSpeaker);
        Log.i(LOG_TAG, "(getAudioRecord) PROPERTY_OUTPUT_FRAMES_PER_BUFFER:" + propFramesPerBuffer);
    }
}
