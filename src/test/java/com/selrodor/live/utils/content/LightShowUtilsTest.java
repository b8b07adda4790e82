package com.selrodor.live.utils.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LightShowUtilsTest {

    private static final int[] COLORS = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF};

    @Test
    public void theSecondAndThirdColoursTakeTheirWeightsAndTheFirstTheRest() {
        // no weight on the others: always the first colour
        assertEquals(COLORS[0], LightShowUtils.pickWeightedValue(COLORS, new float[]{1f, 0f, 0f}));
        // all the weight on the second
        assertEquals(COLORS[1], LightShowUtils.pickWeightedValue(COLORS, new float[]{0f, 1f, 0f}));
        // the second and third share all the weight: never the first
        for (int i = 0; i < 20; i++) {
            assertNotEquals(COLORS[0], LightShowUtils.pickWeightedValue(COLORS, new float[]{0f, 0.5f, 0.5f}));
        }
        // the third is only picked next to a weighted second
        assertEquals(COLORS[0], LightShowUtils.pickWeightedValue(COLORS, new float[]{0f, 0f, 1f}));
        // a transparent third colour takes its weight too
        int[] toTransparent = {COLORS[0], COLORS[1], 0x00000000};
        assertNotEquals(COLORS[0], LightShowUtils.pickWeightedValue(toTransparent, new float[]{0f, 1f / 1024, 1023f / 1024}));
    }

    @Test
    public void tracksWhoseNamesDifferInDigitsHaveFilesOfTheirOwn() {
        Context context = RuntimeEnvironment.getApplication();
        assertNotEquals(LightShowUtils.buildTrackPath(context, "http://127.0.0.1:8089/media/round1.mp3"),
                LightShowUtils.buildTrackPath(context, "http://127.0.0.1:8089/media/round2.mp3"));
    }

    @Test
    public void aTrackSetsTheMusicVolumeAndAnUnreadableOneLeavesNoPlayerBehind() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        String url = "http://127.0.0.1:8089/media/round1.mp3";
        Files.write(new File(LightShowUtils.buildTrackPath(context, url)).toPath(), new byte[]{1, 2, 3});

        // no player reads the downloaded file: its player is released
        assertNull(LightShowUtils.playTrack(context, url, 0.2f, System.currentTimeMillis()));
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        // one that reads it plays it with the music stream at a fifth of its maximum
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        assertNotNull(LightShowUtils.playTrack(context, url, 0.2f, System.currentTimeMillis()));
        assertEquals((int) (0.2f * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
