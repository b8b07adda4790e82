/*
 * Tints or untints a Lottie animation by registering a color-filter value callback on the "**" key
 * path. setColorFilter first installs the clearing callback and then the tinting one for the same
 * path and property, so the tinting callback is the last one registered.
 */
package com.selrodor.live.utils;

import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieProperty;

public class LottieColorUtils {

    public static void setColorFilter(LottieAnimationView animationView, int color) {
        clearColorFilter(animationView);
        animationView.addValueCallback(
                new com.airbnb.lottie.model.KeyPath("**"),
                LottieProperty.COLOR_FILTER,
                new com.airbnb.lottie.value.SimpleLottieValueCallback<ColorFilter>() {
                    @Override
                    public ColorFilter getValue(com.airbnb.lottie.value.LottieFrameInfo<ColorFilter> frameInfo) {
                        // SRC_ATOP paints the color only over already drawn pixels and keeps their
                        // alpha. Shapes keep their outlines but take the single given color.
                        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                    }
                }
        );
    }

    public static void clearColorFilter(LottieAnimationView animationView) {
        animationView.addValueCallback(
                new com.airbnb.lottie.model.KeyPath("**"),
                LottieProperty.COLOR_FILTER,
                new com.airbnb.lottie.value.SimpleLottieValueCallback<ColorFilter>() {
                    @Override
                    public ColorFilter getValue(com.airbnb.lottie.value.LottieFrameInfo<ColorFilter> frameInfo) {
                        // A null filter draws the layers without any tint.
                        return null;
                    }
                }
        );
    }
}
