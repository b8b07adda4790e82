/*
 * Plays samples produced by a subclass's readSoundBuffer on one dedicated audio-priority thread.
 * start sets the running flag and submits a task to that thread. The task creates an AudioTrack at
 * the native output rate, then reads and writes 256-sample blocks until the flag clears, and
 * releases the track on exit. stop clears the flag, so the loop ends after its current block.
 */
package com.selrodor.engine;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

abstract class CUETransmittingController {
    private static final String LOG_TAG = "CUETransmittingController";
    /**
     * Samples per block, both requested from readSoundBuffer and written to the track.
     */
    private static final int BUFFER_SIZE = 256;

    /**
     * A single-thread executor, so at most one transmitting task runs at a time and later
     * submissions wait.
     */
    private final ExecutorService thread = Executors.newSingleThreadExecutor(new TransmittingThreadFactory());
    private final TransmittingTask transmittingTask = new TransmittingTask();
    private final AtomicBoolean isRunning = new AtomicBoolean(false);
    private Future<?> runningTask;

    private AudioTrack createAudioTrack() {
        // A rate below 40000 is treated as unable to play ultrasound: 48000 or 44100 passes, while
        // 16000 returns null.
        int sampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_SYSTEM);

        if (sampleRate < 40000) {
            Log.e(LOG_TAG, "Seems your device doesn't support ultrasound (playing)");
            return null;
        }

        // Uses the minimum buffer for mono 16-bit output at that rate; the track then plays on the
        // music stream in streaming mode.
        int bufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);

        return  new AudioTrack(
                AudioManager.STREAM_MUSIC, sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize,
                AudioTrack.MODE_STREAM
        );
    }

    public boolean isRunning() {
        return isRunning.get();
    }

    private static class TransmittingThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(@NonNull Runnable runnable) {
            return new Thread(runnable) {
                @Override
                public void run() {
                    // The audio priority is set on the worker thread itself, just before it runs
                    // queued tasks.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
                    super.run();
                }
            };
        }
    }

    private class TransmittingTask implements Runnable {
        @Override
        public void run() {
            AudioTrack audioTrack = createAudioTrack();
            if (audioTrack == null) {
                Log.w(LOG_TAG, "Fail to create AudioTrack");
                return;
            }

            // The track is released on every exit, including exceptions from play and
            // readSoundBuffer.
            try {
                audioTrack.play();
                while (isRunning.get()) {
                    // The track's playback rate is passed to readSoundBuffer, and BUFFER_SIZE
                    // samples are written from the returned array.
                    short[] buffer = readSoundBuffer(BUFFER_SIZE, audioTrack.getPlaybackRate());
                    audioTrack.write(buffer, 0, BUFFER_SIZE);
                }
            } finally {
                audioTrack.release();
            }
        }
    }

    void start() {
        // A running controller ignores further starts.
        if (isRunning.get()) {
            return;
        }

        // An earlier task that has not finished is cancelled with interruption before a new one is
        // submitted.
        if (runningTask != null && !runningTask.isDone()) {
            runningTask.cancel(true);
        }

        Log.v(LOG_TAG, "starting transmitting thread");
        // The flag is set before submitting so the task's loop sees it as running.
        isRunning.set(true);
        runningTask = thread.submit(transmittingTask);
    }

    void stop() {
        if (!isRunning.get()) {
            return;
        }

        Log.v(LOG_TAG, "stopping transmitting thread");
        // Clearing the flag ends the loop after the block in progress; cancel(false) does not
        // interrupt a running task and only stops one that has not started.
        isRunning.set(false);
        stop();

        if (runningTask != null) {
            runningTask.cancel(false);
        }
    }

    /**
     * Called on the transmit thread and must return at least BUFFER_SIZE samples for the given
     * rate.
     */
    abstract short[] readSoundBuffer(int numOfSamples, int samplingRate);
}
