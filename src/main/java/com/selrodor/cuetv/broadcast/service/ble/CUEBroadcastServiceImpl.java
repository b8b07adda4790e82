/*
 * Implements the broadcast service by advertising encoded payloads over BLE while Bluetooth is on.
 * init(), run on the owner's ON_START, asks for Bluetooth to be enabled and starts a state
 * listener. That listener creates an advertiser when Bluetooth is reported enabled and drops it
 * when disabled. broadcast() encodes each payload and passes it to the current advertiser, or
 * discards it while none exists. release() stops advertising and then stops the listener.
 */
package com.selrodor.cuetv.broadcast.service.ble;

import android.content.Context;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.OnLifecycleEvent;

import com.selrodor.cuetv.broadcast.service.CUEBroadcastService;
import com.selrodor.cuetv.broadcast.service.ble.advertising.Advertiser;
import com.selrodor.cuetv.broadcast.utils.ble.BluetoothStateListener;
import com.selrodor.cuetv.broadcast.utils.ble.CUEBleUtils;

import app.symbols.ble.codec.util.SymbolCodec;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class CUEBroadcastServiceImpl implements CUEBroadcastService {
    private static final String[] PERMISSIONS;
    private Advertiser advertiser;
    private final BluetoothStateListener bluetoothListener;
    private final String serviceUuid;
    /**
     * Advertising timeout in milliseconds, passed unchanged to every advertiser this service
     * creates.
     */
    private final int timeout;

    static {
        new Companion(null);
        PERMISSIONS = new String[]{"android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN", "android.permission.ACCESS_COARSE_LOCATION"};
    }

    public CUEBroadcastServiceImpl(Context context, String uuid, int timeout) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(uuid, "uuid");
        this.serviceUuid = uuid;
        this.timeout = timeout;
        // A repeated enabled report keeps the existing advertiser, so only one advertiser exists
        // per enabled period.
        this.bluetoothListener = new BluetoothStateListener(context) {
            @Override
            public void isEnabled(boolean enabled) {
                if (enabled) {
                    if (CUEBroadcastServiceImpl.this.advertiser != null) {
                        return;
                    }
                    CUEBroadcastServiceImpl.this.advertiser = Advertiser.FACTORY.create(CUEBroadcastServiceImpl.this.serviceUuid,
                            CUEBroadcastServiceImpl.this.timeout);
                } else {
                    // A later enabled report then creates a fresh advertiser through the factory,
                    // which again picks the extended or legacy variant by API level.
                    CUEBroadcastServiceImpl.this.advertiser = null;
                }
            }
        };
    }

    // Bit 4 of mask selects the default timeout
    public CUEBroadcastServiceImpl(Context context, String uuid, int timeout, int mask, DefaultConstructorMarker marker) {
        this(context, uuid, (mask & 4) != 0 ? 5000 : timeout);
    }

    @Override
    public void broadcast(byte[] bytes) {
        Intrinsics.checkParameterIsNotNull(bytes, "bytes");
        // The field is read once into a local, so the value that is null-checked is the same one
        // used for the call.
        Advertiser current = this.advertiser;
        if (current != null) {
            // The encoded payload must fit the advertiser's maximum data length, or
            // buildAdvertiseData() throws IllegalArgumentException out to the caller of
            // broadcast().
            current.advertise(SymbolCodec.INSTANCE.encode(bytes));
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public final void init() {
        CUEBleUtils.INSTANCE.enableBluetooth();
        this.bluetoothListener.start();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    @Override
    public void release() {
        Advertiser current = this.advertiser;
        if (current != null) {
            current.stopAdvertising();
        }
        this.bluetoothListener.stop();
    }

    @Override
    public String[] requiredPermissions() {
        // Returns the shared static array itself, not a copy, so every caller sees the same
        // instance.
        return PERMISSIONS;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
