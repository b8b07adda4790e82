/*
 * Turns BLE scan results into cue triggers. onDeviceFound takes the service data stored under the
 * UUID given at construction and decodes it with TriggerDecoder. onTriggerFound passes the result
 * to the listener only when it differs from lastTrigger, so a trigger that repeats across many
 * advertisements is reported once until a different one arrives.
 */
package com.selrodor.cuetv.broadcast.receiver.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selrodor.cuetv.broadcast.receiver.CUEBroadcastClient;
import com.selrodor.cuetv.broadcast.receiver.ble.scanner.CUEScanResultListener;

import java.util.Arrays;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;
import trigger.broadcast.ble.service.data.codec.TriggerDecoder;

@Keep
public class CUEBleTriggerListener implements CUEScanResultListener {

    private final CUEBroadcastClient.OnCueTriggerListener listener;

    private final ParcelUuid serviceUuid;
    private String lastTrigger;

    public CUEBleTriggerListener(@NonNull String uuid, @Nullable CUEBroadcastClient.OnCueTriggerListener listener) {
        Intrinsics.checkNotNullParameter(uuid, "uuid");
        this.listener = listener;
        // ParcelUuid.fromString throws IllegalArgumentException when the string is not a UUID, so
        // a bad uuid fails here at construction.
        this.serviceUuid = ParcelUuid.fromString(uuid);
    }

    /**
     * Called when the scanner finds a device
     *
     * @param device     the bluetooth device
     * @param rssi       the perceived signal strength
     * @param scanRecord the record of the scan result, will be null based on the scanner
     */
    @Override
    public void onDeviceFound(@NonNull BluetoothDevice device, int rssi, @Nullable ScanRecord scanRecord) {
        Intrinsics.checkNotNullParameter(device, "device");
        // Records without service data end here, including every record from LegacyScanner when it
        // could not parse the raw bytes.
        Map<ParcelUuid, byte[]> data = scanRecord != null ? scanRecord.getServiceData() : null;
        if (data == null) return;

        // DEBUG is a compile-time false, so the device name and address are never logged unless it
        // is changed.
        if (DEBUG) {
            Log.d(TAG, device.getName() + " " + device.getAddress() + " " + rssi);
            for (Map.Entry<ParcelUuid, byte[]> entry : data.entrySet()) {
                Log.d(TAG, entry.getKey() + " " + Arrays.toString(entry.getValue()));
            }
        }

        // The lookup compares ParcelUuid by value, so only data advertised under exactly this
        // service UUID is decoded.
        byte[] bytes = data.get(serviceUuid);
        String trigger = bytes != null ? TriggerDecoder.decode(bytes) : null;
        // Data that TriggerDecoder cannot turn into a trigger is dropped silently.
        if (trigger == null) return;

        onTriggerFound(trigger);
    }

    protected void onTriggerFound(@NonNull String trigger) {
        Intrinsics.checkNotNullParameter(trigger, "trigger");
        // The comparison is null-safe, so the first trigger always differs from the initial null.
        // Example: heard A, A, B, A reports A, B, A.
        if (!Intrinsics.areEqual(lastTrigger, trigger)) {
            if (listener != null) {
                listener.onCueTriggerHeard(trigger);
            }
            // Updated even when no listener is set, so the dedup state keeps moving either way.
            lastTrigger = trigger;
        }
    }

    private static final boolean DEBUG = false;
    public static final Companion Companion = new Companion();
    private static final String TAG = CUEBleTriggerListener.class.getSimpleName();

    public static final class Companion {
        private Companion() {
            // prevent instance creation
        }
    }

}
