package com.selrodor.live.utils;

import androidx.annotation.Keep;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

@Keep
public class LiveDataUtils {

    /**
     * Removes the observer and observes the data again with the given owner
     */
    @Keep
    public static <T> void reObserve(LiveData<T> liveData, LifecycleOwner owner, Observer<T> observer) {
        // Removing first means the observer is never registered twice; the data is then bound to
        // the new owner.
        liveData.removeObserver(observer);
        liveData.observe(owner, observer);
    }

    /**
     * Creates an observer that ignores every value
     */
    @Keep
    public static <T> Observer<T> createDumbObserver() {
        // Useful where a LiveData must stay active but its values are not needed.
        return new Observer<T>() {
            @Override
            public void onChanged(T t) {

            }
        };
    }
}
