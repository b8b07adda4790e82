package com.selrodor.live.viewmodel.lightshow;

import android.view.animation.Animation;

import androidx.annotation.Nullable;

/**
 * Define a fade effect
 */
public final class FadeEvent extends ShowEvent {

    /**
     * The section which need to be faded, null if there is none
     */
    @Nullable
    public final String section;
    public final Animation animation;
    public final boolean fadeIn;

    /**
     * A null section means the whole view fades.
     */
    FadeEvent(@Nullable String section, Animation animation, boolean fadeIn) {
        super(8);
        this.section = section;
        this.animation = animation;
        this.fadeIn = fadeIn;
    }
}
