package com.selrodor.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.selrodor.live.CUEStartTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class CUEEngineTest {
    private final CUEEngine engine = CUEEngine.getInstance();

    @After
    public void tearDown() {
        engine.setTransmittingEnabled(false);
        engine.release();
        ShadowAudioTrack.enableIllegalStateOnPlay(false);
    }

    private int setupWithTheMic() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return engine.setupWithAPIKey(app, "sample-key");
    }

    @Test
    public void transmittingPlaysTheEnginesSamples() throws Exception {
        long before = ShadowUltrasoundAudioTrack.getSamplesWritten();
        engine.setTransmittingEnabled(true);
        long end = System.currentTimeMillis() + 5000;
        while (ShadowUltrasoundAudioTrack.getSamplesWritten() == before && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(engine.isTransmittingEnabled());
        assertTrue(ShadowUltrasoundAudioTrack.getSamplesWritten() > before);
    }

    @Test
    public void aTrackThatFailsToPlayIsReleased() throws Exception {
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
        assertEquals(CUEEngine.SUCCESS, setupWithTheMic());
        assertFalse(engine.isListening());
    }
}
