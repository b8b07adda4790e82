/*
 * Switches the device's default Bluetooth adapter on or off through a single shared instance, and
 * exposes a service UUID string constant.
 */
package com.selrodor.cuetv.broadcast.utils.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;

import androidx.annotation.Keep;

@Keep
public final class CUEBleUtils {
    public static final CUEBleUtils INSTANCE = new CUEBleUtils();

    @Keep
    public static final String SERVICE_UUID = "00000001-0000-1000-8000-00805f9b34fb";

    private CUEBleUtils() { /* private constructor */ }

    @SuppressLint("MissingPermission")
    @Keep
    public final void disableBluetooth() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Acts only when an adapter exists and is currently on, so calling this on a device
        // without Bluetooth does nothing.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.disable();
        }
    }

    @SuppressLint("MissingPermission")
    @Keep
    public final void enableBluetooth() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Asks the adapter to turn on only when it exists and is off; a missing adapter is
        // silently skipped.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }
    }
}
