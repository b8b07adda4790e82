package com.selrodor.live.viewmodel.events;

import android.util.Log;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A lifecycle-aware observable that sends only new updates after subscription.
 * <p>
 * An observer is only called after a new value has been explicitly set, and each value is
 * delivered to a single observer.
 */
public class SingleLiveEvent<T> extends MutableLiveData<T> {

    /**
     * Set before a value is handed on and cleared by the first wrapped observer that delivers it,
     * so each value reaches at most one observer.
     */
    private final AtomicBoolean pending = new AtomicBoolean(false);

    @Override
    public void observe(LifecycleOwner owner, final Observer<? super T> observer) {

        // Only warns; a second observer still registers, but it gets only the values the first one
        // has not already taken.
        if (hasActiveObservers()) {
            Log.w("SingleLiveEvent", "Multiple observers registered but only one will be notified of changes.");
        }

        // Observe the internal MutableLiveData
        super.observe(owner, new Observer<T>() {
            @Override
            public void onChanged(T t) {
                // The atomic check-and-clear lets only one wrapper deliver the value; the others
                // drop it. A value set while nobody observes stays pending and goes to the next
                // observer that receives it.
                if (pending.compareAndSet(true, false)) {
                    observer.onChanged(t);
                }
            }
        });
    }

    /**
     * Marks the value as pending before passing it to the base class, so the wrapped observers
     * will deliver it once.
     */
    @Override
    public void setValue(T t) {
        this.pending.set(true);
        super.setValue(t);
    }
}
