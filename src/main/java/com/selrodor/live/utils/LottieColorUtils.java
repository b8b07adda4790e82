package com.selrodor.live.utils;

import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.k;

public class LottieColorUtils {

    public static void setColorFilter(LottieAnimationView animationView, int color) {
        // Clearing first drops the previous filter before the new one is applied.
        clearColorFilter(animationView);
        animationView.i(
                new com.airbnb.lottie.u.e_2("**"),
                k.C,
                new com.airbnb.lottie.y.e_2<ColorFilter>() {
                    @Override
                    public ColorFilter a(com.airbnb.lottie.y.b_2<ColorFilter> frameInfo) {
                        // SRC_ATOP keeps each shape's alpha and replaces its colour.
                        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                    }
                }
        );
    }

    public static void clearColorFilter(LottieAnimationView animationView) {
        animationView.i(
                new com.airbnb.lottie.u.e_2("**"),
                k.C,
                new com.airbnb.lottie.y.e_2<ColorFilter>() {
                    @Override
                    public ColorFilter a(com.airbnb.lottie.y.b_2<ColorFilter> frameInfo) {
                        return null;
                    }
                }
        );
    }
}
