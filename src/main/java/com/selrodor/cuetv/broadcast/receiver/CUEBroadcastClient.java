package com.selrodor.cuetv.broadcast.receiver;

import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.selrodor.cuetv.broadcast.receiver.ble.CUEBleBroadcastClientImpl;

import kotlin.jvm.internal.Intrinsics;

/**
 * Class base for receiving a broadcast trigger
 */
@Keep
public interface CUEBroadcastClient extends LifecycleObserver {

    /**
     * Listener for when a broadcast trigger is heard
     */
    @Keep
    interface OnCueTriggerListener {
        /**
         * Called when a trigger is heard
         * @param trigger the trigger string
         */
        void onCueTriggerHeard(@NonNull String trigger);
    }

    /**
     * Returns the listener
     * @return the listener
     */
    OnCueTriggerListener getListener();

    /**
     * Does any lifecycle registering the client needs to do
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void start();

    /**
     * Does any necessary lifecycle unregister for the client
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP) void stop();

    /**
     * Called following an onStop call and it is expected that the instance of this
     * class is no longer useful after this call and any data structures will be
     * cleaned up here
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY) void release();

    /**
     * The required permissions
     * @return the list of permissions that need to be accounted for at Activity lifecycle
     */
    String[] requiredPermissions();

    /**
     * Lets callers reach create() through the interface as CUEBroadcastClient.INSTANCE.
     */
    Companion INSTANCE = Companion.INSTANCE;

    /**
     * The private constructor keeps INSTANCE as the only instance of this factory.
     */
    final class Companion {
        static final Companion INSTANCE = new Companion();
        private Companion() {
            // prevent instance creation
        }

        /**
         * Creates a broadcast client
         * @param context the context with which it will be used
         * @param uuid the system UUID
         * @param listener the listener for when triggers are heard
         * @param lifecycle the lifecycle owner to observe, or null
         * @return a broadcast client instance
         */
        @Keep
        public final CUEBroadcastClient create(@NonNull Context context, @NonNull String uuid, @NonNull OnCueTriggerListener listener, @Nullable LifecycleOwner lifecycle) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(uuid, "uuid");
            Intrinsics.checkNotNullParameter(listener, "listener");
            // The returned client is always the BLE implementation.
            CUEBleBroadcastClientImpl cueClient = new CUEBleBroadcastClientImpl(context, uuid, listener);
            // The client is handed to a Lifecycle only when an owner is given. The annotations on
            // start(), stop() and release() tie them to ON_START, ON_STOP and ON_DESTROY. Without
            // an owner, the caller must make those calls itself.
            if (lifecycle != null) {
                Lifecycle ownerLifecycle;
                // An owner whose getLifecycle() returns null is skipped rather than failing.
                if ((ownerLifecycle = lifecycle.getLifecycle()) != null) ownerLifecycle.addObserver(cueClient);
            }
            return cueClient;
        }
    }

}
