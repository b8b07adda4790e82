package com.selrodor.cuetv.broadcast.receiver.ble.scanner;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Receives each device that a scanner finds.
 */
public interface CUEScanResultListener {

    /**
     * Called when the scanner finds a device
     *
     * @param device     the bluetooth device
     * @param rssi       the perceived signal strength
     * @param scanRecord the record of the scan result, will be null based on the scanner
     */
    void onDeviceFound(@NonNull BluetoothDevice device, int rssi, @Nullable ScanRecord scanRecord);
}
