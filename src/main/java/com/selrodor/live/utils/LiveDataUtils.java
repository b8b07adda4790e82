package com.selrodor.live.utils;

import androidx.annotation.Keep;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.a0;
import androidx.lifecycle.r;

@Keep
public class LiveDataUtils {

    /**
     * Removes the observer and observes the data again with the given owner
     */
    @Keep
    public static <T> void reObserve(LiveData<T> liveData, r owner, a0<T> observer) {
        // Removing first means the observer is never registered twice; the data is then bound to
        // the new owner.
        liveData.m(observer);
        liveData.h(owner, observer);
    }

    /**
     * Creates an observer that ignores every value
     */
    @Keep
    public static <T> a0<T> createDumbObserver() {
        // Useful where a LiveData must stay active but its values are not needed.
        return new a0<T>() {
            @Override
            public void a(T t) {

            }
        };
    }
}
