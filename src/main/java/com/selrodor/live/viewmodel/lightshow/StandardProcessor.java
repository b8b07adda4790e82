/*
 * Maps each flash type code to a fresh array of show events without keeping any state between
 * flashes. Types that need a url or an extension return null when it is missing, as do unknown
 * types, and process then emits nothing. Durations come straight from the flash, and the array
 * order is the order in which the sink receives the events. Codes 50 to 52 map to the same events
 * as in ColorProcessor, but without its blink timeout, so every such flash emits.
 */
package com.selrodor.live.viewmodel.lightshow;

import android.net.Uri;
import android.text.TextUtils;
import android.view.animation.AlphaAnimation;

import com.selrodor.live.model.lightshow.Flash;
import com.selrodor.live.utils.content.ColorAnimator;
import com.selrodor.live.utils.content.LightShowUtils;

/**
 * Flash runner which can handle any standard type of flash and their related transformation
 */
class StandardProcessor extends FlashProcessor {

    StandardProcessor(FlashDispatcher.Sink listener) {
        super(listener);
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
        final String url = flash.getUrl();
        final long duration = flash.getDuration();

        switch (type) {
            // Unlike the shared ON instance, this toggle carries the flash duration.
            case 0:
                // A PlaybackEvent requires its period to be at most its duration; case 1 gets a
                // period of 50 or its shorter duration.
                return new ShowEvent[]{
                        new ToggleEvent(true, duration)
                };

            case 1:
                // Period becomes min(50, duration): a duration of 30 gives period 30 and phase 0,
                // and a duration of 500 gives period 50.
                return new ShowEvent[]{
                        new PlaybackEvent(true, duration)
                };

            case 3:
                return new ShowEvent[]{
                        new ResetEvent()
                };

            case 4:
                // Reset is emitted before the timed toggle.
                return new ShowEvent[]{
                        new ResetEvent(),
                        new ToggleEvent(true, duration)
                };

            case 5: {
                final int[] colors = flash.getColors();
                if (colors == null) {
                    return null;
                }

                // The weighted color is not remembered here, unlike in ColorProcessor.
                final int color = LightShowUtils.pickWeightedValue(colors, flash.getProbabilities());
                return new ShowEvent[]{
                        new ColorEvent(new ColorAnimator.ColorAnimatorConfig(null, color, duration))
                };
            }

            case 7: {
                // Alpha goes from 0 to 1 over the duration, and fillAfter keeps the final alpha
                // once the animation ends.
                AlphaAnimation animation = new AlphaAnimation(0f, 1f);
                animation.setDuration(duration);
                animation.setFillAfter(true);
                return new ShowEvent[]{
                        new FadeEvent(null, animation, true)
                };
            }

            case 8: {
                // Same as type 7, reversed from 1 to 0.
                AlphaAnimation animation = new AlphaAnimation(1f, 0f);
                animation.setDuration(duration);
                animation.setFillAfter(true);
                return new ShowEvent[]{new FadeEvent(null, animation, false)};
            }

            // The url field is used as the section name to fade in; a null or empty url falls
            // through to null.
            case 12:
            case 13:
            case 31: {
                /* fade in the given section */
                if (!TextUtils.isEmpty(url)) {
                    final AlphaAnimation animation = new AlphaAnimation(0f, 1f);
                    animation.setDuration(duration);
                    animation.setFillAfter(true);
                    return new ShowEvent[]{
                            new FadeEvent(url, animation, true)
                    };
                }

                break;
            }

            case 16:
            case 17:
            case 43: {
                // When enqueued before playback, these type 10 events are sent at once rather than
                // held.
                if (!TextUtils.isEmpty(url)) {
                    return new ShowEvent[]{
                            new UrlEvent(url)
                    };
                }

                break;
            }

            case 32: {
                final Integer extension = flash.getExtension();
                if (extension != null) {
                    return new ShowEvent[]{
                            new ExtensionEvent(extension)
                    };
                }

                break;
            }

            case 33: {
                /* render the number */
                Integer extension = flash.getExtension();
                // Renders the extension as decimal text, e.g. 42 becomes "42".
                if (extension != null) {
                    return new ShowEvent[]{
                            new TextEvent(Integer.toString(extension))
                    };
                }

                break;
            }

            case 35:
                // Shared instances: the same object is emitted on each call.
                return new ShowEvent[]{
                        ToggleEvent.ON
                };

            case 36:
                return new ShowEvent[]{
                        ToggleEvent.OFF
                };

            case 37:
                // BLINK has duration 100 and period 50.
                return new ShowEvent[]{
                        PlaybackEvent.BLINK
                };

            case 38:
                return new ShowEvent[]{
                        PlaybackEvent.OFF
                };

            case 40: {
                if (!TextUtils.isEmpty(url)) {
                    return new ShowEvent[]{
                            new UriEvent(Uri.parse(url), false)
                    };
                }

                break;
            }

            case 42: {
                if (!TextUtils.isEmpty(url)) {
                    // Same as type 40 but with the stream flag true.
                    return new ShowEvent[]{
                            new UriEvent(Uri.parse(url), true)
                    };
                }

                break;
            }

            case 44: {
                // play a sound
                if (!TextUtils.isEmpty(url)) {
                    // Url event first, then the sound, which records the current time when
                    // created; when enqueued, the url goes out at once while the sound waits for
                    // the flush.
                    return new ShowEvent[]{
                            new UrlEvent(url),
                            new SoundEvent(url, flash.getVolume())
                    };
                }

                break;
            }

            case 45: {
                Integer extension = flash.getExtension();
                if (extension != null) {
                    return new ShowEvent[]{new IndexEvent(extension)};
                }

                break;
            }

            case 50:
                return new ShowEvent[]{
                        PlaybackEvent.OFF,
                        ToggleEvent.ON
                };

            case 51:
                return new ShowEvent[]{
                        PlaybackEvent.OFF,
                        ToggleEvent.OFF
                };

            case 52:
                return new ShowEvent[]{
                        PlaybackEvent.ON
                };
        }

        // Reached for unmatched types and for missing url or extension.
        return null;
    }
}
