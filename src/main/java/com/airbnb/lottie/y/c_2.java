/*
 * Holds a value c for a keyframe animation. b() packs the frame range, the start and end values
 * and the progress figures into one reused LottieFrameInfo and hands it to a(), which subclasses
 * override to compute the value; by default a() returns c. The animation given to c() is kept in
 * b.
 */
package com.airbnb.lottie.y;

import androidx.annotation.Nullable;

public class c_2<T> {
    @Nullable
    private com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation<?, ?> b;
    /**
     * Only one instance is made per c_2, and set is called on it at every b() call.
     */
    private final com.airbnb.lottie.value.LottieFrameInfo<T> a = new com.airbnb.lottie.value.LottieFrameInfo<>();

    protected T c = null;

    public c_2() {
    }

    public c_2(T value) {
        this.c = value;
    }

    /**
     * Ignores frame and returns c, which stays null when the no-argument constructor was used.
     */
    public T a(com.airbnb.lottie.value.LottieFrameInfo<T> frame) {
        return this.c;
    }
    /**
     * Final, so subclasses change the result by overriding a(), which receives what this.a.set(...)
     * returns.
     */
    public final T b(float startFrame, float endFrame, T startValue, T endValue, float linearKeyframeProgress, float interpolatedKeyframeProgress, float overallProgress) {
        return a(a.set(startFrame, endFrame, startValue, endValue, linearKeyframeProgress, interpolatedKeyframeProgress, overallProgress));
    }
    public final void c(com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation<?, ?> animation) {
        this.b = animation;
    }
}
