package com.selrodor.cuetv.broadcast.receiver.ble.scanner;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import kotlin.jvm.internal.Intrinsics;

/**
 * Interface for a Scanner
 */
public interface Scanner {

    /**
     * Starts the scanner
     */
    void start();

    /**
     * Stops the scanner
     */
    void stop();

    /**
     * Exposes the factory as Scanner.INSTANCE as well as Scanner.Factory.INSTANCE.
     */
    Factory INSTANCE = Factory.INSTANCE;

    final class Factory {
        public static final Factory INSTANCE = new Factory();
        private Factory() {
            // prevent instance creation
        }

        /**
         * Creates a scanner reference based on the current API level
         * @param context the context
         * @param listener the scanner listener
         * @return a scanner
         */
        public final Scanner createScanner(@NonNull Context context, @NonNull CUEScanResultListener listener) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(listener, "listener");
            // API 26+ gets results as PendingIntent broadcasts, API 21–25 through ScanCallback,
            // and older versions through LeScanCallback. OreoScanner throws IllegalStateException
            // when the device has no Bluetooth adapter.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return new OreoScanner(context, listener);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return new LollipopScanner(listener);
            } else {
                return new LegacyScanner(listener);
            }
        }
    }
}
