package com.selrodor.engine.audio;

/**
 * Receives each block of recorded samples from a Recorder.
 */
public interface AudioDataReceivedListener {
    void onAudioDataReceived(float[] data, int count, int sampleRate);
}
