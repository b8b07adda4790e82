/*
 * Robolectric tests of the CUEEngine singleton: transmitting through the shadowed AudioTrack,
 * setup with and without the microphone permission, and starting and ending the recording thread.
 * The engine outlives each test, so tearDown turns transmission off, releases the engine and
 * resets the AudioTrack and AudioRecord shadows before the next test runs.
 */
package com.selrodor.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.media.AudioRecord;

import com.selrodor.live.CUEStartTest;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class CUEEngineTest {
    private final CUEEngine engine = CUEEngine.getInstance();

    @After
    public void tearDown() {
        engine.setTransmittingEnabled(false);
        engine.release();
        ShadowAudioTrack.enableIllegalStateOnPlay(false);
        ShadowAudioRecord.clearSource();
    }

    /**
     * Setup returns ERROR_PERMISSION_NOT_GRANTED without RECORD_AUDIO, so the permission is
     * granted first.
     */
    private int setupWithTheMic() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return engine.setupWithAPIKey(app, "sample-key");
    }

    /**
     * The recording thread is found by its class, a nested class of AudioRecorder, because the
     * test holds no reference to it.
     */
    private static long recordingThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getName().startsWith("com.selrodor.engine.audio.AudioRecorder$")).count();
    }

    @Test
    public void transmittingPlaysTheEnginesSamples() throws Exception {
        long before = ShadowUltrasoundAudioTrack.getSamplesWritten();
        engine.setTransmittingEnabled(true);
        // Samples are written on another thread, so the counter is polled for up to 5 seconds.
        long end = System.currentTimeMillis() + 5000;
        while (ShadowUltrasoundAudioTrack.getSamplesWritten() == before && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(engine.isTransmittingEnabled());
        assertTrue(ShadowUltrasoundAudioTrack.getSamplesWritten() > before);
    }

    @Test
    public void aTrackThatFailsToPlayIsReleased() throws Exception {
        // Makes play throw IllegalStateException; the track must still be released.
        ShadowAudioTrack.enableIllegalStateOnPlay(true);
        long before = ShadowUltrasoundAudioTrack.getTracksReleased();
        engine.setTransmittingEnabled(true);
        CUEStartTest.await("the track released", () -> ShadowUltrasoundAudioTrack.getTracksReleased() > before);
    }

    @Test
    public void setupFailsWithoutTheMicPermission() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(CUEEngine.ERROR_PERMISSION_NOT_GRANTED, engine.setupWithAPIKey(app, "sample-key"));
        assertFalse(engine.isReady());
    }

    @Test
    public void setupAgainWhileListeningEndsListening() {
        assertEquals(CUEEngine.SUCCESS, setupWithTheMic());
        engine.startListening();
        assertTrue(engine.isListening());
        // A second setup while listening still returns SUCCESS and leaves the engine not
        // listening.
        assertEquals(CUEEngine.SUCCESS, setupWithTheMic());
        assertFalse(engine.isListening());
    }

    @Test
    public void listeningAgainAfterAFailedReadRecordsAgain() throws Exception {
        AtomicInteger reads = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                // The first read fails with AudioRecord.ERROR, and each later read fills the whole
                // buffer.
                return reads.incrementAndGet() == 1 ? AudioRecord.ERROR : sizeInShorts;
            }
        });
        assertEquals(CUEEngine.SUCCESS, setupWithTheMic());
        engine.startListening();
        CUEStartTest.await("a read after the failed one", () -> {
            // startListening is called on every poll, so the test passes once a later start has
            // read past the failed read.
            engine.startListening();
            return reads.get() > 1;
        });
    }

    @Test
    public void releaseEndsTheRecordingThread() throws Exception {
        assertEquals(CUEEngine.SUCCESS, setupWithTheMic());
        engine.startListening();
        CUEStartTest.await("the recording thread", () -> recordingThreads() > 0);
        // Both awaits poll, since the thread starts and ends asynchronously.
        engine.release();
        CUEStartTest.await("the recording thread's end", () -> recordingThreads() == 0);
    }
}
