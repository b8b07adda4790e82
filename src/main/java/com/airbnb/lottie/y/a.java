/*
 * Keyframe of a Lottie animation: holds a start value b, an end value c, an interpolator d, a
 * start frame e and an optional end frame f, and turns that frame range into a fraction of the
 * composition's progress. e() and b() compute the start and end fractions once and cache them in k
 * and l, and a(progress) tests a progress value against that half-open range. f() and g() unbox
 * the start value as float or int, and c() and d() do the same for the end value, each caching its
 * result in its own field.
 */
package com.airbnb.lottie.y;

import android.graphics.PointF;
import android.view.animation.Interpolator;

import androidx.annotation.Nullable;

public class a<T> {
    private final com.airbnb.lottie.LottieComposition a;
    private float g = -3987645.8f;
    private float h_3 = -3987645.8f;
    private int i = 784923401;
    private int j = 784923401;
    private float k = Float.MIN_VALUE;
    private float l = Float.MIN_VALUE;
    public T c;
    public final T b;
    public final Interpolator d;
    public final float e;
    public PointF m = null;
    public PointF n = null;
    public Float f;

    public a(@Nullable com.airbnb.lottie.LottieComposition composition, T startValue, T endValue, @Nullable Interpolator interpolator, float startFrame, @Nullable Float endFrame) {
        this.a = composition;
        this.b = startValue;
        this.c = endValue;
        this.d = interpolator;
        this.e = startFrame;
        this.f = endFrame;
    }

    /**
     * With no composition, e() returns 0 and b() returns 1, so a(progress) holds for every
     * progress in [0, 1) whatever the frame fields are.
     */
    public a(T value) {
        this.a = null;
        this.b = value;
        this.c = value;
        this.d = null;
        this.e = Float.MIN_VALUE;
        this.f = Float.MAX_VALUE;
    }

    /**
     * Start is inclusive and end is exclusive: with e() = 0.25 and b() = 0.75, progress 0.75 gives
     * false.
     */
    public boolean a(float progress) {
        return progress >= this.e() && progress < this.b();
    }

    /**
     * A null composition or a null f gives 1. Example: e() = 0.25, e = 10, f = 40 and this.a.getDurationFrames() =
     * 60 give 0.25 + 30 / 60 = 0.75.
     */
    public float b() {
        if (this.a == null) {
            return 1.0f;
        }
        if (this.l == Float.MIN_VALUE) {
            if (this.f == null) {
                this.l = 1.0f;
            } else {
                this.l = this.e() + ((f - e) / this.a.getDurationFrames());
            }
        }
        return this.l;
    }

    public float c() {
        // Only valid when T is Float: another end type makes the cast throw ClassCastException,
        // and a null end value throws NullPointerException on unboxing.
        if (this.h_3 == -3987645.8f) {
            this.h_3 = (Float) this.c;
        }
        return this.h_3;
    }

    public int d() {
        if (this.j == 784923401) {
            this.j = (Integer) this.c;
        }
        return this.j;
    }

    /**
     * Example: e = 40, this.a.getStartFrame() = 10 and this.a.getDurationFrames() = 60 give (40 - 10) / 60 = 0.5.
     */
    public float e() {
        if (this.a == null) {
            return 0.0f;
        }
        if (this.k == Float.MIN_VALUE) {
            this.k = (this.e - this.a.getStartFrame()) / this.a.getDurationFrames();
        }
        return this.k;
    }

    public float f() {
        if (this.g == -3987645.8f) {
            this.g = (Float) this.b;
        }
        return this.g;
    }

    public int g() {
        if (this.i == 784923401) {
            this.i = (Integer) this.b;
        }
        return this.i;
    }

    public boolean h() {
        return this.d == null;
    }

    @Override
    public String toString() {
        return "Keyframe{" +
                "startValue=" + b +
                ", endValue=" + c +
                ", startFrame=" + e +
                ", endFrame=" + f +
                ", interpolator=" + d +
                '}';
    }
}
