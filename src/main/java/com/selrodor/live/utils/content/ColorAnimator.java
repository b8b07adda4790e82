/*
 * Animates a view's background color between two colors and lets a later request halt it at a
 * chosen color. The factory methods wrap an ObjectAnimator in a handle that listens for its end,
 * and start() stores that handle in the view's tag, where LightShowUtils looks it up. With a
 * looping config, each end posts a runnable on the main looper that plays the animator back the
 * other way, so the color pulses between the two endpoints until a stop color is reached.
 */
package com.selrodor.live.utils.content;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class ColorAnimator {

    public interface AnimatorHandle {
        interface StopListener {
            void onColorReached(int color);
        }

        void start(View view);

        void setStopListener(StopListener listener);

        void setStopColors(int[] colors);

        boolean isRunning();
    }

    /**
     * Describes one transition; a null startColor means the caller's fallback color is used
     * instead. delay is treated as the period of one pulse rather than an added wait.
     */
    public static class ColorAnimatorConfig {
        public final Integer startColor;
        public final int endColor;
        public final long duration;
        public final long delay;
        public final boolean loop;

        public ColorAnimatorConfig(Integer startColor, int endColor, long duration) {
            this(startColor, endColor, duration, 0L, false);
        }

        public ColorAnimatorConfig(Integer startColor, int endColor, long duration, long delay, boolean loop) {
            this.startColor = startColor;
            this.endColor = endColor;
            this.duration = duration;
            this.delay = delay;
            this.loop = loop;
        }
    }

    @SuppressLint("RestrictedApi")
    private static AnimatorHandle createColorAnimator(final View view, final int startColor, final int endColor, long duration, long interval, boolean repeatable) {
        ObjectAnimator animator = ObjectAnimator.ofObject(view, "backgroundColor", new androidx.vectordrawable.graphics.drawable.ArgbEvaluator(), startColor, endColor) //NON-NLS
                .setDuration(duration);

        animator.setInterpolator(new LinearInterpolator());
        // With auto-cancel, starting another ObjectAnimator on the same view and property cancels
        // this one.
        animator.setAutoCancel(true);
        // The handle gets delay minus duration as its pause, so a 500 ms animation with a 2000 ms
        // delay rests 1500 ms after each run before the next pulse.
        ColorAnimatorHandle handle = new ColorAnimatorHandle(animator, interval - duration, repeatable);
        animator.addListener(handle);
        return handle;
    }

    static AnimatorHandle createForward(final View view, final ColorAnimatorConfig config, int stopColor) {
        int startAt = config.startColor != null ? config.startColor : stopColor;
        return createColorAnimator(view, startAt, config.endColor, config.duration, config.delay, config.loop);
    }

    /**
     * Runs from the end color back to the start, for when a previous animation stopped on a color
     * other than the start.
     */
    static AnimatorHandle createReverse(final View view, final ColorAnimatorConfig config, int recoveryColor) {
        int recoveryAt = config.startColor != null ? config.startColor : recoveryColor;
        return createColorAnimator(view, config.endColor, recoveryAt, config.duration, config.delay, config.loop);
    }

    private static class ColorAnimatorHandle extends AnimatorListenerAdapter implements AnimatorHandle {

        /**
         * Picks the direction of the next pulse: false calls reverse() (end back to start), true
         * calls start() (start to end).
         */
        private boolean reversed = false;
        private boolean running;
        private final ObjectAnimator animator;
        private final boolean loop;
        private final long delay;
        private int[] stopColors;
        private AnimatorHandle.StopListener stopListener;

        ColorAnimatorHandle(ObjectAnimator original, long pause, boolean repeatable) {
            animator = original;
            delay = pause;
            loop = repeatable;
        }

        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable pulseRunnable = new Runnable() {
            @Override
            public void run() {
                // Between cycles the animated value sits on one of the two endpoints; a match here
                // ends the loop instead of starting another pulse.
                if (checkStopColor()) return;

                if (reversed) {
                    animator.start();

                } else {
                    animator.reverse();
                }
                reversed = !reversed;
            }
        };

        @Override
        public void start(View view) {
            Log.d(LightShowUtils.TAG, "start"); //NON-NLS
            running = true;
            animator.start();
            // The tag is how applyBackgroundColor finds this handle on the next request for the
            // same view.
            view.setTag(this);
        }

        @Override
        public void setStopListener(AnimatorHandle.StopListener listener) {
            stopListener = listener;
        }

        @Override
        public void setStopColors(int[] colors) {
            stopColors = colors;
            // Checks at once, so an animator already resting on a listed color stops without
            // waiting for the next pulse.
            checkStopColor();
        }

        @Override
        public boolean isRunning() {
            return running;
        }

        private boolean checkStopColor() {
            if (stopColors == null) {
                return false;
            }
            int color = (int) animator.getAnimatedValue();

            boolean stop = false;
            for (int stopColor : stopColors) {
                if (color == stopColor) {
                    stop = true;
                    break;
                }
            }
            if (stop) {
                running = false;

                if (stopListener != null) {
                    stopListener.onColorReached(color);
                }
                // Drops any pulse already posted, so nothing restarts the animator after the
                // listener has run.
                handler.removeCallbacksAndMessages(null);
                return true;
            }
            return false;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            animation.setStartDelay(0);

            // A looping animator schedules its next pulse after the pause; a non-looping one ends
            // here and reports its final color to any stop listener whatever the stop colors are,
            // so a waiting request can still chain the next animation.
            if (loop) {
                handler.postDelayed(pulseRunnable, delay);

            } else {
                running = false;

                if (stopListener != null) {
                    int color = (int) animator.getAnimatedValue();
                    stopListener.onColorReached(color);
                }
            }
        }
    }

}
