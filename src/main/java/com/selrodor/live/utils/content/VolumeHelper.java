/*
 * Temporarily sets the music stream to 60% of its maximum and restores it later.
 * normalizeMusicVolume returns the previous index, and the caller passes it back to
 * restoreMusicVolume. -1 marks "nothing saved" throughout.
 */
package com.selrodor.live.utils.content;

import android.content.Context;
import android.media.AudioManager;

public class VolumeHelper {
    public static int normalizeMusicVolume(Context context) {
        float fraction = 0.6f;
        // The volume as a fraction of the stream's maximum; -1 when no AudioManager is available.
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        float current = audio == null ? -1 : getStreamVolume(context, AudioManager.STREAM_MUSIC) / (float) audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (current < 0.3f || current > 0.6f) {
            // Returns the index held before the change, which is what restoreMusicVolume expects.
            return setVolumeFraction(context, AudioManager.STREAM_MUSIC, fraction);
        } else {
            return -1;
        }
    }

    public static int getStreamVolume(Context context, int stream) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audio == null) return -1;
        return audio.getStreamVolume(stream);
    }

    public static int restoreMusicVolume(Context context, int previousVolume) {
        // -1 means nothing was changed, so nothing is restored. The result is always -1, the same
        // marker for "nothing saved".
        if (previousVolume != -1) {
            swapStreamVolume(context, AudioManager.STREAM_MUSIC, previousVolume);
        }
        return -1;
    }

    public static int swapStreamVolume(Context context, int stream, int volume) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audio == null) return -1;
        int currentVolume = audio.getStreamVolume(stream);
        // Flag 0 changes the volume without showing UI or playing a sound.
        audio.setStreamVolume(stream, volume, 0);

        return currentVolume;
    }

    public static int setVolumeFraction(Context context, int stream, float fraction) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audio == null) return -1;
        // Truncates toward zero: a maximum of 15 gives 0.6*15 = 9.
        int targetVolume = (int) ((fraction * audio.getStreamMaxVolume(stream)) / 1f);
        return swapStreamVolume(context, stream, targetVolume);
    }
}
