/*
 * Converts flashes of the color processor into color, playback and toggle events, and keeps state
 * between flashes: a base color picked by type 5, a pulse length set by type 56 and an elapsed
 * time set by type 57, both taken from the flash intensity in seconds times 1000. Color
 * transitions need the base color, so a type 5 flash must arrive before 56 or 57 can produce color
 * events. Blink types 50 and 52 go through BlinkHandler, which only reports the first request of a
 * burst and, 3000 ms after the latest request, emits playback off and toggle off itself.
 */
package com.selrodor.live.viewmodel.lightshow;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;

import com.selrodor.live.model.lightshow.Flash;
import com.selrodor.live.utils.content.ColorAnimator;
import com.selrodor.live.utils.content.LightShowUtils;

/**
 * Color processor which can be time synced
 */
class ColorProcessor extends FlashProcessor {

    /**
     * Blink period in ms for type 52, replaced by type 55; a value of zero or less makes type 52
     * send playback off instead.
     */
    private int period = 50;
    /**
     * Elapsed stays 0 until a type 57 flash sets it, and while it is 0 colors are set without a
     * transition.
     */
    private long pulseLength = 10, elapsed = 0;
    /**
     * Null until a type 5 flash picks a color; buildTransition throws while it is null.
     */
    private Integer baseColor;

    private final BlinkHandler blinkHandler;

    ColorProcessor(FlashDispatcher.Sink listener) {
        super(listener);
        this.blinkHandler = new BlinkHandler();
    }

    /**
     * Hold time is capped by elapsed: elapsed 200 with pulse 10 gives 10, elapsed 5 gives 5.
     */
    private long holdTime() {
        return Math.min(elapsed, pulseLength);
    }

    /**
     * With flash true the animation goes from black to the base color, otherwise from the base
     * color to black, using hold time and elapsed as its timings.
     */
    private ColorAnimator.ColorAnimatorConfig buildTransition(boolean flash) {
        if (baseColor == null) throw new IllegalStateException("Can't set animations without reference color set");
        final int from = flash ? Color.BLACK : baseColor;
        final int to = flash ? baseColor : Color.BLACK;
        return new ColorAnimator.ColorAnimatorConfig(from, to, holdTime(), elapsed, true);
    }

    /**
     * Convert a flash into their event counterpart
     *
     * @param flash to transform into an event
     * @return a set of event to run
     */
    @Override
    public ShowEvent[] toEvents(Flash flash) {
        final short type = flash.getType();
        final long duration = flash.getDuration();

        switch (type) {
            case 3:
                // Reset clears nothing in this processor's own state.
                return new ShowEvent[]{new ResetEvent()};

            case 5: {
                final int[] colors = flash.getColors();
                if (colors == null)
                    return null;

                // The weighted pick is stored so later type 56 and 57 flashes can rebuild
                // transitions around it.
                final int instantColor = LightShowUtils.pickWeightedValue(colors, flash.getProbabilities());
                this.baseColor = instantColor;

                // Once an elapsed time exists, the new color fades in from black instead of being
                // set at once.
                if (this.elapsed > 0) {
                    ColorAnimator.ColorAnimatorConfig config = buildTransition(true);
                    return new ShowEvent[]{
                            new ColorEvent(config, true)
                    };
                }

                return new ShowEvent[]{
                        new ColorEvent(new ColorAnimator.ColorAnimatorConfig(null, instantColor, holdTime()))
                };
            }

            case 50:
                // Only the first request in group 1 returns events; repeats within 3000 ms just
                // restart the timeout and return an empty array, so nothing is emitted.
                if (blinkHandler.request(1, true)) {
                    return new ShowEvent[]{
                            PlaybackEvent.OFF,
                            ToggleEvent.ON
                    };
                }

                return new ShowEvent[0];

            case 51:
                // Passing false resets the handler, cancelling any pending timeout before the off
                // events go out.
                blinkHandler.request(0, false);
                return new ShowEvent[]{
                        PlaybackEvent.OFF,
                        ToggleEvent.OFF
                };

            case 52: {
                // Intensity 0.05 set by type 55 gives period 50, so the playback blinks every 50
                // ms.
                if (blinkHandler.request(2, period > 0)) {
                    return new ShowEvent[]{
                            period > 0 ? new PlaybackEvent(true, null, period, null) : PlaybackEvent.OFF
                    };
                }

                return new ShowEvent[0];
            }

            case 55: {
                // The cast truncates: intensity 0.2504 gives 250.
                period = (int) (flash.getIntensity() * 1000);
                return new ShowEvent[]{
                        new PlaybackEvent(null, null, period, null)
                };
            }

            case 56: {

                pulseLength = (long) (flash.getIntensity() * 1000);
                // A new pulse length only produces an event when both elapsed and the base color
                // are set; otherwise null is returned.
                final boolean shouldFlash = this.elapsed > 0;

                if (baseColor != null && shouldFlash) {
                    final ColorAnimator.ColorAnimatorConfig config = buildTransition(true);
                    return new ShowEvent[]{new ColorEvent(config, true)};
                }

                break;
            }

            case 57: {
                final long previousElapsed = this.elapsed;
                // animate from black to color only if an elapsed time was already set
                final boolean persist = previousElapsed != 0;

                final Integer originColor = baseColor;
                // Elapsed is stored even when no base color exists, so it affects later type 5
                // flashes.
                this.elapsed = (long) (flash.getIntensity() * 1000);

                if (originColor != null) {
                    if (this.elapsed > 0) {
                        // On the first nonzero elapsed, persist is false, so the color fades to
                        // black; once elapsed was already set, it fades from black.
                        ColorAnimator.ColorAnimatorConfig config = buildTransition(persist);
                        return new ShowEvent[]{
                                new ColorEvent(config, true)
                        };
                    }

                    // Elapsed set to zero keeps the color steady, passing the previous elapsed
                    // value along.
                    final ColorAnimator.ColorAnimatorConfig config = new ColorAnimator.ColorAnimatorConfig(originColor, originColor, holdTime(), previousElapsed, false);
                    return new ShowEvent[]{
                            new ColorEvent(config)
                    };
                }

                break;
            }
        }

        return null;
    }

    @SuppressLint("HandlerLeak")
    private class BlinkHandler extends Handler {

        /**
         * Switching group cancels any timeout pending for the previous group.
         */
        private int blinkGroup = 0;
        private boolean scheduled = false;

        private void reset() {
            removeCallbacksAndMessages(null);
            scheduled = false;
        }

        /**
         * Request to start a color
         *
         * @param group as the group of action running (ie. same setup type)
         * @param start as start or end synced
         * @return true if this is a new request
         */
        boolean request(int group, boolean start) {
            if (blinkGroup != group) reset();

            if (!start) {
                reset();
                return true;
            }

            blinkGroup = group;
            boolean newRequest = false;
            if (!scheduled) {
                scheduled = true;
                newRequest = true;
                // Message 1 fires after 3000 ms and turns everything off unless another request
                // restarts it.
                sendEmptyMessageDelayed(1, 3000);
            } else {
                // A repeat request in the same group restarts the pending timeout from now.
                removeCallbacksAndMessages(null);
                sendEmptyMessageDelayed(1, 3000);
            }

            return newRequest;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                reset();
                // Events are emitted straight to the sink here, outside toEvents.
                ColorProcessor.this.emit(new ShowEvent[]{PlaybackEvent.OFF, ToggleEvent.OFF});
            }
        }
    }
}
