/*
 * Espresso checks isIdleNow and also waits for the registered callback; onDataLoaded sets the
 * flag, and nothing here resets it to busy.
 */
package com.selrodor.live.idling;

import androidx.test.espresso.IdlingResource;

import com.selrodor.live.model.CUEData;

/**
 * Busy until the activity has received its first CUEData, then idle.
 */
public class DataIdlingResource implements IdlingResource {
    private volatile boolean mDataLoaded = false;
    private volatile ResourceCallback mCallback;

    @Override
    public String getName() {
        return DataIdlingResource.class.getName();
    }

    @Override
    public boolean isIdleNow() {
        return mDataLoaded;
    }

    @Override
    public void registerIdleTransitionCallback(ResourceCallback callback) {
        mCallback = callback;
    }

    public void onDataLoaded(CUEData cueData) {
        // Set before the callback runs, so isIdleNow already returns true when Espresso reacts to
        // the notification.
        mDataLoaded = true;
        final ResourceCallback callback = mCallback;
        if (callback != null) {
            callback.onTransitionToIdle();
        }
    }
}
