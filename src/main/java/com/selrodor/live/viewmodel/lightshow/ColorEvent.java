/*
 * Carries a color animation configuration as a show event of type 7, which the dispatcher keeps as
 * the latest pending color before playback starts.
 */
package com.selrodor.live.viewmodel.lightshow;

import com.selrodor.live.utils.content.ColorAnimator;

/**
 * The event used to run a color effect
 */
public final class ColorEvent extends ShowEvent {

    public final ColorAnimator.ColorAnimatorConfig color;
    public final boolean repeat;

    /**
     * This form leaves repeat false; only the two-argument form can set it.
     */
    ColorEvent(ColorAnimator.ColorAnimatorConfig color) {
        this(color, false);
    }

    ColorEvent(ColorAnimator.ColorAnimatorConfig color, boolean requireTransition) {
        super(7);
        this.color = color;
        this.repeat = requireTransition;
    }
}
