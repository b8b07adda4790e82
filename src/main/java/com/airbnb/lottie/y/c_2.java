package com.airbnb.lottie.y;

import androidx.annotation.Nullable;

/**
 * By default a() ignores the frame and returns the fixed value c, which stays null unless given to
 * the constructor.
 */
public class c_2<T> {
    @Nullable
    private com.airbnb.lottie.s.c.a<?, ?> b;
    private final b_2<T> a = new b_2<>();

    protected T c = null;

    public c_2() {
    }

    public c_2(T value) {
        this.c = value;
    }

    public T a(b_2<T> frame) {
        return this.c;
    }
    /**
     * Final, so subclasses change the result by overriding a(), which receives what this.a.a(...)
     * returns.
     */
    public final T b(float startFrame, float endFrame, T startValue, T endValue, float linearKeyframeProgress, float interpolatedKeyframeProgress, float overallProgress) {
        return a(a.a(startFrame, endFrame, startValue, endValue, linearKeyframeProgress, interpolatedKeyframeProgress, overallProgress));
    }
    public final void c(com.airbnb.lottie.s.c.a<?, ?> animation) {
        this.b = animation;
    }
}
