/*
 * Keeps one process-wide SoundPool holding four sounds under the fixed ids 1 to 4, loaded once by
 * load and then started or stopped by id. All state is static. play and stopAll need load to have
 * run first, because soundPool stays null until then.
 */
package com.selrodor.live.utils.content;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.SparseIntArray;

import androidx.annotation.NonNull;

import com.selrodor.live.R;

/**
 * Load and play countdown and answer sounds.
 */
public class StrobeHelper {
    private static final int[] soundIds = {1, 2, 3, 4};
    private static final SparseIntArray soundResources = new SparseIntArray();

    static {
        soundResources.put(1, R.raw.cue_rules_countdown);
        soundResources.put(2, R.raw.cue_question_countdown);
        soundResources.put(3, R.raw.cue_answer_correct);
        soundResources.put(4, R.raw.cue_answer_incorrect);
    }

    private static SoundPool soundPool = null;
    private static SparseIntArray loadedSounds = new SparseIntArray();
    private static SparseIntArray playingStreams = new SparseIntArray();

    public static void load(@NonNull final Context context) {
        if (soundPool != null) return;

        // API 21 and up use AudioAttributes for game sounds. Older devices use the older
        // constructor, which allows only one stream at a time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
            soundPool = new SoundPool.Builder().setAudioAttributes(attrs).build();
        } else {
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 1);
        }

        for (final int id : soundIds) {
            final int resId = soundResources.get(id);
            final int soundId = soundPool.load(context, resId, 1);
            // Maps our id to the pool's sound id. SoundPool loads asynchronously, so a sound may
            // not be ready right after this returns.
            loadedSounds.put(id, soundId);
        }
    }

    /**
     * Any stream last started for the same id is stopped first, so each id plays at most one
     * stream at a time. An unknown id reads 0 from both arrays, and a 0 stream id stored after a
     * failed play is skipped by the > 0 checks.
     */
    public static void play(final int id, final boolean postponed) {
        final int soundId = loadedSounds.get(id);
        final int playingStream = playingStreams.get(id);
        if (playingStream > 0) soundPool.stop(playingStream);

        // -1 loops the sound until stopped.
        final int stream = soundPool.play(soundId, 1, 1, 1, postponed ? -1 : 0, 1);
        playingStreams.put(id, stream);
    }

    public static void stopAll() {
        for (final int id : soundIds) {
            final int playingStream = playingStreams.get(id);
            if (playingStream > 0) soundPool.stop(playingStream);
        }
    }
}
