/*
 * Helpers for a light show screen: background color pulses, audio tracks, images, alert dialogs
 * and vibration. For backgrounds, a request either starts a new ColorAnimator handle or tells the
 * one stored in the view's tag where to stop, and that handle's stop listener then starts the next
 * animation. Tracks resolve to a raw resource or to a file in the app's files directory, are
 * seeked to the time elapsed since a shared start, and raise the music stream volume until they
 * complete or fail.
 */
package com.selrodor.live.utils.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;
import androidx.appcompat.app.AlertDialog;

import com.selrodor.live.model.lightshow.LightShow;
import com.selrodor.live.utils.IoUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;

import java.io.File;
import java.io.FileInputStream;
import java.util.Random;

public class LightShowUtils {

    static final String TAG = "LightShowUtils";

    /**
     * loop only chooses the stop colors for an animation already running: with it, the previous
     * one may stop at either the start color or config.endColor. Whether the new animation repeats
     * comes from config.loop.
     */
    public static void animateBackground(View view, ColorAnimator.ColorAnimatorConfig config, int stopColor, boolean loop) {
        applyBackgroundColor(view, stopColor, config, loop);
    }

    /**
     * Drops the alpha byte and prints six hex digits, so 0xFF336699 becomes "#336699"; used for
     * logging.
     */
    private static String formatHexColor(int colorValue) {
        return String.format("#%06X", 0xFFFFFF & colorValue); //NON-NLS
    }

    public static String buildTrackPath(Context context, String file) {
        // Every character other than an ASCII letter or digit is dropped and the rest lowercased,
        // so "Track_01.mp3" maps to "track01mp3"; names that differ only in case or punctuation
        // resolve to the same file.
        String fileName = file.replaceAll("[^a-zA-Z0-9]", "").toLowerCase();
        return context.getFilesDir() + "/" + fileName; //NON-NLS
    }

    /**
     * Expects at least three values and three weights; weights[0] is not read, and the first value
     * is what remains when the draw lands past the other weights. When both alternative weights
     * are zero the first value is returned without using the draw.
     */
    public static int pickWeightedValue(int[] values, float[] weights) {
        Random random = new Random(System.currentTimeMillis());
        float value = random.nextFloat();

        int fallback = values[0];
        float secondWeight = weights[1];
        float thirdWeight = weights[2];
        if (secondWeight == 0.0F && thirdWeight == 0.0F) {
            return fallback;
        }
        int second = values[1];
        int third = values[2];
        // Both alternatives are only in play when the second and third weights are nonzero. With
        // weights {_, 0.2, 0.3}, a draw below 0.2 gives the second value, one from 0.2 to 0.5
        // gives the third, and any higher draw falls back.
        if (secondWeight != 0.0F && thirdWeight != 0.0F) {
            if (value < (secondWeight + thirdWeight)) {
                if (value < secondWeight) {
                    return second;
                } else {
                    return third;
                }
            }
        } else {
            if (secondWeight != 0.0F && value < secondWeight) {
                return second;
            }
        }
        return fallback;
    }

    /**
     * Returns null when the name is empty and no resource matches, or when the player cannot be
     * built; otherwise the player is starting or will start once prepared. A matching resource is
     * chosen over a file of the same name.
     */
    @Nullable
    public static MediaPlayer playTrack(Context context, String track, float vol, final long startTimeMs) {
        MediaPlayer mediaPlayer;
        @RawRes final int resourceId = CUEResourcesUtils.getResourceId(context, track);

        float safeVolume = normalizeVolume(vol);
        if (resourceId != 0) {
            mediaPlayer = createResourcePlayer(context, resourceId, startTimeMs);
        } else {
            if (!TextUtils.isEmpty(track)) {
                mediaPlayer = createFilePlayer(context, track, startTimeMs);
            } else {
                Log.w(TAG, "Play MP3 skipped: " + track); //NON-NLS
                return null;
            }
        }
        if (mediaPlayer != null) {
            // The stream volume is changed after the player is built and put back by its
            // completion or error listener, so each returned player keeps STREAM_MUSIC changed
            // until it finishes.
            final VolumeController controller = new VolumeController(context);
            controller.applyVolume(safeVolume);
            final MediaPlayer playerRef = mediaPlayer;
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    controller.restoreVolume();
                    playerRef.release();
                }
            });

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.w(TAG, "Fail to play track: " + track + " Error code=" + what + " Extra=" + extra);
                    controller.restoreVolume();
                    // Returning false makes MediaPlayer call the completion listener as well,
                    // which restores the volume again and releases the player.
                    return false;
                }
            });
        }
        return mediaPlayer;
    }

    /**
     * Returns null without showing anything when the lightshow lacks a title, body or button text
     * or when no URI is given; otherwise the dialog is shown before it is returned, and its button
     * opens the URI with ACTION_VIEW through the given context.
     */
    @Nullable
    public static AlertDialog buildAlertDialog(
            final Context context,
            final Uri alertUri,
            LightShow lightshow) {
        String alertTitle = lightshow.getAlertTitle();
        String alertMessage = lightshow.getAlertBody();
        String alertButtonTitle = lightshow.getAlertButtonTitle();

        if (alertTitle == null || alertMessage == null || alertButtonTitle == null || alertUri == null) {
            return null;
        }

        return new AlertDialog.Builder(context)
                .setTitle(alertTitle)
                .setMessage(alertMessage)
                .setPositiveButton(alertButtonTitle, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, alertUri);
                        context.startActivity(intent);
                    }
                }).show();
    }

    /**
     * A drawable resource is set directly, without running the animation or changing visibility;
     * any other name is treated as a URI and loaded through Fresco, which runs the animation once
     * the final image is set.
     */
    public static void setImage(SimpleDraweeView imageView, String image, final Animation animation, final boolean visibleOnSuccess) {
        @DrawableRes final int resourceId = CUEResourcesUtils.getResourceId(imageView.getContext(), image);
        if (resourceId != 0) {
            imageView.setImageResource(resourceId);
        } else {
            loadAnimatedImage(imageView, image, animation, visibleOnSuccess);
        }
    }

    private static void loadAnimatedImage(final SimpleDraweeView imageView, final String image, final Animation animation, final boolean visibleOnSuccess) {
        final com.facebook.drawee.controller.BaseControllerListener listener = new com.facebook.drawee.controller.BaseControllerListener<com.facebook.imagepipeline.image.ImageInfo>() {
            @Override
            public void onFinalImageSet(String id, com.facebook.imagepipeline.image.ImageInfo imageInfo, Animatable animatable) {
                animateVisibility(imageView, animation, visibleOnSuccess);
            }
        };
        // A failure while parsing or building the request is logged and leaves the view as it was,
        // so the visibility animation never runs.
        try {
            Uri uri = Uri.parse(image);

            com.facebook.drawee.generic.GenericDraweeHierarchyBuilder builder = new com.facebook.drawee.generic.GenericDraweeHierarchyBuilder(imageView.getContext().getResources());
            GenericDraweeHierarchy hierarchy = builder
                    .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                    .build();

            // Resizing to at most 1920 by 1920 keeps large sources from being decoded at full
            // size.
            com.facebook.imagepipeline.request.ImageRequest request =
                    ImageRequestBuilder.newBuilderWithSource(uri)
                            .setResizeOptions(new com.facebook.imagepipeline.common.ResizeOptions(1920, 1920))
                            .build();

            // Passing the current controller lets Fresco reuse it, and auto-play starts animated
            // images as soon as they load.
            com.facebook.drawee.controller.AbstractDraweeController draweeController = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setOldController(imageView.getController())
                    .setAutoPlayAnimations(true)
                    .setControllerListener(listener)
                    .build();

            imageView.setHierarchy(hierarchy);
            imageView.setController(draweeController);
        } catch (Exception e) {
            Log.e(TAG, "Fail to animate image: " + image, e);
        }
    }

    /**
     * With no animation the visibility is left untouched; otherwise the view becomes VISIBLE or
     * INVISIBLE when the animation ends, not when it starts.
     */
    public static void animateVisibility(View view, final Animation animation, final boolean visibleOnSuccess) {
        if (animation == null) {
            return;
        }

        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation a) {
            }

            public void onAnimationRepeat(Animation a) {
            }

            public void onAnimationEnd(Animation a) {
                view.setVisibility(visibleOnSuccess ? View.VISIBLE : View.INVISIBLE);
            }
        });
        view.startAnimation(animation);
    }

    @Nullable
    private static MediaPlayer createFilePlayer(
            Context context,
            String track,
            final long startTimeMs) {
        FileInputStream fis = null;
        MediaPlayer mediaPlayer = null;
        try {
            // The file must already exist in the files directory under the name built by
            // buildTrackPath; a missing file returns null with a warning.
            File file = new File(buildTrackPath(context, track));
            if (!file.exists()) {
                Log.w(TAG, "Fail to play track: " + track + " File is not ready");
                return null;
            }
            mediaPlayer = new MediaPlayer();
            fis = new FileInputStream(file.getPath());
            mediaPlayer.setDataSource(fis.getFD());
            mediaPlayer.setVolume(1.0f, 1.0f);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    seekAndStart(mp, startTimeMs);
                }
            });
            // Preparation runs in the background and the prepared listener seeks and starts, so
            // the returned player is not yet playing.
            mediaPlayer.prepareAsync();
            return mediaPlayer;
        } catch (Exception e) {
            Log.w(TAG, "Fail to load media player: " + track, e);
            if (mediaPlayer != null) mediaPlayer.release();
            return null;
        } finally {
            // Closing the stream here is allowed because setDataSource(FileDescriptor) does not
            // need the caller's descriptor once it returns.
            IoUtils.closeQuietly(fis);
        }
    }

    @Nullable
    private static MediaPlayer createResourcePlayer(Context context, @RawRes int resourceId, final long startTimeMs) {
        try {
            // create() returns null when the resource cannot be prepared; setVolume then throws
            // and the catch returns null.
            final MediaPlayer mediaPlayer = MediaPlayer.create(context, resourceId);
            mediaPlayer.setVolume(1.0F, 1.0F);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    seekAndStart(mediaPlayer, startTimeMs);
                }
            });
            // MediaPlayer.create() returns an already prepared player
            seekAndStart(mediaPlayer, startTimeMs);
            return mediaPlayer;
        } catch (Exception e) {
            Log.w(TAG, "Fail to load media player: " + resourceId, e);
            return null;
        }
    }

    private static void seekAndStart(MediaPlayer player, long startTimeMs) {
        // The seek target is the time since startTimeMs, so for a show that began 3000 ms ago the
        // track starts 3000 ms in and stays aligned with that shared start.
        int timeInMsAhead = (int) (System.currentTimeMillis() - startTimeMs);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            player.seekTo(timeInMsAhead, MediaPlayer.SEEK_CLOSEST_SYNC);
        } else {
            player.seekTo(timeInMsAhead);
        }
        player.start();
    }

    @SuppressLint("RestrictedApi")
    private static void applyBackgroundColor(final View view, int stopColor, final ColorAnimator.ColorAnimatorConfig config, boolean isLoopable) {
        // The starting color is the view's current solid background when it has one, otherwise
        // stopColor.
        int startColor = stopColor;
        Drawable background = view.getBackground();
        if (background instanceof ColorDrawable) {
            startColor = ((ColorDrawable) background).getColor();
        }
        // The tag must be null or a handle set by ColorAnimator.start; any other tag object fails
        // this cast.
        ColorAnimator.AnimatorHandle previous = (ColorAnimator.AnimatorHandle) view.getTag();
        boolean isRunning = previous != null && previous.isRunning();
        // A running animation is not cancelled: it is given colors to stop on, and its stop
        // listener then starts the next animation from the color it stopped at.
        if (isRunning) {
            if (config.startColor != null) {
                startColor = config.startColor;
            }
            final int finalStartColor = startColor;
            previous.setStopListener(new ColorAnimator.AnimatorHandle.StopListener() {
                @Override
                public void onColorReached(int color) {
                    // Stopping on the start color runs the new config forward from it; stopping
                    // elsewhere, such as on config.endColor, runs it backward from endColor to the
                    // start color.
                    ColorAnimator.AnimatorHandle newAnimator = (color == finalStartColor)
                            ? ColorAnimator.createForward(view, config, finalStartColor)
                            : ColorAnimator.createReverse(view, config, finalStartColor);
                    newAnimator.start(view);
                }
            });
            Log.d(TAG, "stopAt: " + LightShowUtils.formatHexColor(startColor));
            // A looping request accepts either endpoint; otherwise the previous animation must
            // come back to the start color, or finish on its own, before the new one begins.
            int[] stopAt = isLoopable
                    ? new int[]{startColor, config.endColor}
                    : new int[]{startColor};

            previous.setStopColors(stopAt);
        } else {
            ColorAnimator.AnimatorHandle newAnimator = ColorAnimator.createForward(view, config, startColor);
            newAnimator.start(view);
        }
    }

    public static void vibrate(Context context) {
        Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vib == null || !vib.hasVibrator()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vib.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vib.vibrate(500L);
        }
    }

    private static float normalizeVolume(float vol) {
        float safeVolume = 0.8f;
        if (vol > 0.0f && vol <= 1.0f) {
            // The result is a fraction of the stream maximum; input outside (0, 1] leaves the
            // default of 0.8.
            safeVolume = vol;
        }
        return safeVolume;
    }

    /**
     * Holds the application context because the player listeners keep this object until playback
     * ends. A savedVolume of -1 means applyVolume has not run, so restoreVolume does nothing.
     */
    private static class VolumeController {

        private final Context appContext;
        private int savedVolume = -1;

        VolumeController(Context context) {
            this.appContext = context.getApplicationContext();
        }

        void restoreVolume() {
            if (this.savedVolume != -1) {
                VolumeHelper.swapStreamVolume(this.appContext, AudioManager.STREAM_MUSIC, this.savedVolume);
            }
        }

        void applyVolume(float normalizedVolume) {
            // The value returned by setVolumeFraction is what restoreVolume later hands back to
            // swapStreamVolume.
            savedVolume = VolumeHelper.setVolumeFraction(this.appContext, AudioManager.STREAM_MUSIC, normalizedVolume);
        }
    }
}
