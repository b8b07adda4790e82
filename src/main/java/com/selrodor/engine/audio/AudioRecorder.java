/*
 * Captures microphone audio on one background thread at audio priority and feeds the listener
 * float samples in blocks of up to 128. startRecording and stopRecording flip an atomic flag and
 * submit or cancel RecordingTask. The task opens the AudioRecord through start, reads 16-bit
 * samples, and scales them to the range -1 to 1. After 100000 consecutive zero samples it reopens
 * the stream with the default source. The audioRecord field is shared between threads, and only
 * the synchronized start and stop replace it.
 */
package com.selrodor.engine.audio;

import android.Manifest;
import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

class AudioRecorder implements Recorder {
    private static final String LOG_TAG = "AudioRecorder";
    /**
     * This counts consecutive zero samples. At the minimum accepted rate of 40000 Hz it equals 2.5
     * seconds of silence.
     */
    private static final int MAX_ZEROS_COUNT = 100000;

    private static final int MAX_BUFF_LEN = 128;
    /**
     * This array is static, so every instance shares it. The listener receives the same array on
     * each callback, and only its first samplesGot entries are valid; a listener that keeps data
     * must copy it before the next read.
     */
    private static float[] audioBufferFloat = new float[MAX_BUFF_LEN];

    private final AudioManager audioManager;
    private final AudioDataReceivedListener listener;
    private final ExecutorService thread = Executors.newSingleThreadExecutor(new RecordingThreadFactory());
    private final RecordingTask recordingTask = new RecordingTask();
    private final AtomicBoolean isRecording = new AtomicBoolean(false);
    private AudioRecord audioRecord;
    private Future<?> runningTask;

    private AudioRecorder(@NonNull AudioManager audioManager, AudioDataReceivedListener listener) {
        this.audioManager = audioManager;
        this.listener = listener;
    }

    @Nullable
    static AudioRecorder newInstance(@NonNull Context context, AudioDataReceivedListener listener) {
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            return new AudioRecorder(audioManager, listener);
        }

        return null;
    }

    /**
     * Any previous record is released first, so at most one is open. Failure to create or start
     * throws, and the exception ends the recording task through its catch.
     */
    private synchronized void start(boolean forceDefaultAudioSource) {
        stop();

        Log.v(LOG_TAG, "audio record: start");
        int audioSource = AudioRecorderUtils.getAudioRecorderSource(forceDefaultAudioSource);
        audioRecord = AudioRecorderProvider.newAudioRecord(audioManager, audioSource);
        if (audioRecord == null) {
            throw new IllegalStateException("Fail to create audio record");
        }

        audioRecord.startRecording();
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            throw new IllegalStateException("Audio recorder fail to start recording: " + audioRecord.getRecordingState());
        }

        Log.v(LOG_TAG, "audio recording started");
    }

    /**
     * The record is stopped only if initialized, but always released and nulled. The read loop
     * sees null on its next check and exits.
     */
    private synchronized void stop() {
        if (audioRecord == null) {
            return;
        }

        Log.v(LOG_TAG, "audio record: stop");
        if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
            audioRecord.stop();
        }

        audioRecord.release();
        audioRecord = null;
    }

    @Override
    public boolean isRecording() {
        return isRecording.get();
    }

    @Override
    public void release() {
        stopRecording();
        thread.shutdown();
    }

    @NonNull
    @Override
    public String[] requiredPermissions() {
        return new String[]{Manifest.permission.RECORD_AUDIO};
    }

    /**
     * A second call while the flag is set does nothing. A leftover task is cancelled with
     * interrupt, and the flag is set before submit so the loop condition holds when the task
     * begins.
     */
    @Override
    public void startRecording() {
        if (isRecording.get()) {
            return;
        }

        if (runningTask != null && !runningTask.isDone()) {
            runningTask.cancel(true);
        }

        Log.v(LOG_TAG, "starting recording thread");
        isRecording.set(true);
        runningTask = thread.submit(recordingTask);
    }

    /**
     * Clearing the flag and releasing the record both end the read loop. cancel(false) only stops
     * a task that has not yet started running.
     */
    @Override
    public void stopRecording() {
        if (!isRecording.get()) {
            return;
        }

        Log.v(LOG_TAG, "stopping recording thread");
        isRecording.set(false);
        stop();

        if (runningTask != null) {
            runningTask.cancel(false);
        }
    }

    /**
     * Priority is raised inside run, so it applies to the executor's own thread, not to the thread
     * that created it.
     */
    private static class RecordingThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(final Runnable r) {
            return new Thread(r) {
                @Override
                public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
                    super.run();
                }
            };
        }
    }

    private class RecordingTask implements Runnable {
        @Override
        public void run() {
            Log.v(LOG_TAG, "recorder task: run");
            try {
                start(false);
                short sData[] = new short[MAX_BUFF_LEN];
                int counterZeros = 0;
                int maxCounterZeros = 0;

                AudioRecord record;
                // The field is read once into a local per iteration. The loop continues only while
                // the flag is set, a record exists and it is actively recording.
                while (isRecording.get() && (record = audioRecord) != null && record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    int samplesGot = record.read(sData, 0, MAX_BUFF_LEN);
                    // A negative result is an error code. Breaking out sends control to finally,
                    // which releases the record and clears the flag.
                    if (samplesGot < 0) {
                        Log.w(LOG_TAG, "Fail to read audio stream: " + samplesGot);
                        break;
                    } else if (samplesGot > MAX_BUFF_LEN) {
                        Log.v(LOG_TAG, "samplesGot > audioBuffer.length");
                        continue;
                    }

                    // counterZeros is not reset between reads, so a silent run spanning several
                    // blocks is counted whole. maxCounterZeros only feeds the log.
                    for (int i = 0; i < samplesGot; ++i) {
                        if (sData[i] == 0) {
                            counterZeros++;
                        } else {
                            if (counterZeros > maxCounterZeros) {
                                maxCounterZeros = counterZeros;
                                Log.v(LOG_TAG, "max consec zeros: " + maxCounterZeros);
                            }
                            counterZeros = 0;
                        }

                        // Dividing by 32768 maps -32768 to -1.0 and 32767 to about 0.99997.
                        audioBufferFloat[i] = sData[i] / 32768.0f;
                    }

                    // The silent block is not delivered. start(true) replaces the record with the
                    // DEFAULT source, and the next iteration reads from the new one.
                    if (counterZeros >= MAX_ZEROS_COUNT) {
                        Log.w(LOG_TAG, "consecZeros >= MAX_ZEROS_COUNT -- fallback to default audio source");
                        start(true);
                        counterZeros = 0;
                        maxCounterZeros = 0;
                    } else {
                        listener.onAudioDataReceived(audioBufferFloat, samplesGot, record.getSampleRate());
                    }
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Audio stream failed", e);
            } finally {
                Log.v(LOG_TAG, "recorder task: finally");
                // This runs after a stop, an error or an exception, so a later startRecording can
                // begin cleanly.
                stop();
                isRecording.set(false);
            }
        }
    }
}
