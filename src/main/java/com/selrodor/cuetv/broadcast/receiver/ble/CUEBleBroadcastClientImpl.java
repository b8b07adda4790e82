package com.selrodor.cuetv.broadcast.receiver.ble;

import android.Manifest;
import android.content.Context;

import com.selrodor.cuetv.broadcast.receiver.CUEBroadcastClient;
import com.selrodor.cuetv.broadcast.receiver.ble.scanner.Scanner;
import com.selrodor.cuetv.broadcast.utils.ble.BluetoothStateListener;
import com.selrodor.cuetv.broadcast.utils.ble.CUEBleUtils;

import kotlin.jvm.internal.Intrinsics;

/**
 * A scanner exists only after Bluetooth reports enabled. Decoded triggers reach the listener
 * through CUEBleTriggerListener.
 */
public final class CUEBleBroadcastClientImpl implements CUEBroadcastClient {

    /** permissions required by this client */
    private static final String[] PERMISSIONS = {
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    private final CUEBleTriggerListener triggerListener;
    private final BluetoothStateListener bluetoothListener;
    private Scanner scanner;
    private final OnCueTriggerListener listener;

    public CUEBleBroadcastClientImpl(Context context, String uuid, OnCueTriggerListener listener) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(uuid, "uuid");
        Intrinsics.checkNotNullParameter(listener, "listener");
        // Must be assigned before the next line, which reads it through getListener().
        this.listener = listener;
        triggerListener = new CUEBleTriggerListener(uuid, getListener());
        // Creates and starts at most one scanner. Another enabled report while a scanner exists
        // does nothing.
        bluetoothListener = new BluetoothStateListener(context) {
            @Override
            public void isEnabled(boolean enabled) {
                if (enabled) {
                    if (scanner == null) {
                        scanner = Scanner.Factory.INSTANCE.createScanner(context, triggerListener);
                        scanner.start();
                    }
                } else {
                    // Clearing the reference lets the next enabled report build and start a new
                    // scanner. The old one is stopped first, so its receiver and scan don't stay on.
                    if (scanner != null) {
                        scanner.stop();
                    }
                    scanner = null;
                }
            }
        };
    }

    @Override
    public OnCueTriggerListener getListener() {
        return listener;
    }

    /**
     * The required permissions
     *
     * @return the list of permissions that need to be accounted for at Activity lifecycle
     */
    @Override
    public String[] requiredPermissions() {
        // Returns the shared static array, not a copy.
        return PERMISSIONS;
    }

    /**
     * Does any lifecycle registering the client needs to do
     */
    @Override
    public void start() {
        // Bluetooth is requested first. The scanner itself is created only from the enabled
        // callback, never here.
        CUEBleUtils.INSTANCE.enableBluetooth();

        bluetoothListener.start();
    }

    /**
     * Does any necessary lifecycle unregister for the client
     */
    @Override
    public void stop() {
        // The scanner is null until Bluetooth has been reported enabled. A stopped one is dropped,
        // so the enabled report of the next start() builds and starts a new scanner.
        if (scanner != null) {
            scanner.stop();
            scanner = null;
        }
        bluetoothListener.stop();
    }

    /**
     * Called following an onStop call and it is expected that the instance of this
     * class is no longer useful after this call and any data structures will be
     * cleaned up here
     */
    @Override
    public void release() {
        // Does no teardown beyond what stop() does.
        stop();
    }

    public static final class Companion {
        private Companion() {
            // prevent instance creation
        }
    }
}
