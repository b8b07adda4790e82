/*
 * Public entry point for rebroadcasting detected CUE symbols over Bluetooth LE. The companion
 * checks device support and builds the BLE implementation with its default 5000 ms timeout. When
 * given a lifecycle owner, it registers that implementation as an observer, so its
 * lifecycle-annotated methods run with the owner. registerBroadcastService() then installs a
 * receiver callback in the engine singleton that feeds each detection to the service's
 * broadcast().
 */
package com.selrodor.cuetv.broadcast.service;

import android.content.Context;
import android.os.Build;

import androidx.annotation.Keep;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.selrodor.cuetv.broadcast.service.ble.CUEBroadcastServiceImpl;
import com.selrodor.engine.CUEEngine;

import kotlin.jvm.internal.Intrinsics;

@Keep
public interface CUEBroadcastService extends LifecycleObserver {
    public static final Companion COMPANION = Companion.INSTANCE;

    void broadcast(byte[] bytes);

    /**
     * Declared as an ON_DESTROY observer, so a service attached to a lifecycle owner is released
     * when that owner is destroyed.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    void release();

    String[] requiredPermissions();

    public static final class Companion {
        static final Companion INSTANCE = new Companion();

        private Companion() {
        }

        @Keep
        public final boolean isSupported(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            // Requires API 21 or later, where the platform LE advertiser APIs first appear, and
            // the bluetooth_le system feature; if either is missing the result is false.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || !context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
                return false;
            }
            return true;
        }

        @Keep
        public final CUEBroadcastService create(Context context, String uuid, LifecycleOwner lifecycleOwner) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(uuid, "uuid");
            if (isSupported(context)) {
                // The arguments 0 and 4 set mask bit 4, which replaces the 0 timeout with the
                // implementation's 5000 ms default.
                CUEBroadcastServiceImpl service = new CUEBroadcastServiceImpl(context, uuid, 0, 4, null);
                // A null owner, or one that returns no lifecycle, leaves the service unobserved,
                // so its start and destroy handlers are not triggered automatically.
                if (lifecycleOwner != null) {
                    Lifecycle lifecycle = lifecycleOwner.getLifecycle();
                    if (lifecycle != null) {
                        lifecycle.addObserver(service);
                    }
                }
                return service;
            }
            // sneakyThrow rethrows the checked IllegalAccessException without a throws clause; the
            // throw keyword only satisfies the compiler, since sneakyThrow never returns.
            throw sneakyThrow(new IllegalAccessException("Current device doesn't support CUE broadcast service"));
        }

        @Keep
        public final void registerBroadcastService(CUEBroadcastService broadcastService, CUESymbolsCallback callback) {
            Intrinsics.checkParameterIsNotNull(broadcastService, "broadcastService");
            // A null callback is allowed: ReceiverCallback then skips the listener and only
            // broadcasts.
            CUEEngine.getInstance().setReceiverCallback(new ReceiverCallback(callback, broadcastService));
        }

        // Throws a checked exception without declaring it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The cast to the type parameter is erased at runtime, so the original Throwable is
            // thrown unchanged even though it is checked.
            throw (T) thrown;
        }
    }
}
