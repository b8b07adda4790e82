package com.airbnb.lottie.y;

/**
 * Single-method callback that turns a LottieFrameInfo into the value to use.
 */
public interface e_2<T> {
    public T a(com.airbnb.lottie.value.LottieFrameInfo<T> value);
}
