/*
 * Scanner for API 21 to 25. It starts an unfiltered BluetoothLeScanner scan with the settings from
 * ScanSettingsBuilder and one ScanCallback. The callback forwards every result, single or batched,
 * to the listener as device, RSSI and ScanRecord, and failures are only logged. stopScan is given
 * the same callback object, which is how the platform matches the scan to stop.
 */
package com.selrodor.cuetv.broadcast.receiver.ble.scanner;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

@TargetApi(21)
public final class LollipopScanner extends BleScanner {

    private final CUEScanResultListener listener;
    private final ScanCallback callback;

    public LollipopScanner(CUEScanResultListener listener) {
        super();
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.listener = listener;
        this.callback = new ScanCallback() {
            public void onScanResult(int callbackType, ScanResult result) {
                Intrinsics.checkNotNullParameter(result, "result");
                BluetoothDevice device = result.getDevice();
                Intrinsics.checkNotNullExpressionValue(device, "result.device");
                LollipopScanner.this.listener.onDeviceFound(device, result.getRssi(), result.getScanRecord());
            }

            // With the report delay of 0 set by ScanSettingsBuilder, results normally arrive
            // through onScanResult instead.
            public void onBatchScanResults(List<ScanResult> results) {
                Intrinsics.checkNotNullParameter(results, "results");
                Iterator<ScanResult> it = results.iterator();
                while (it.hasNext()) {
                    ScanResult result = it.next();
                    BluetoothDevice device = result.getDevice();
                    Intrinsics.checkNotNullExpressionValue(device, "result.device");
                    LollipopScanner.this.listener.onDeviceFound(device, result.getRssi(), result.getScanRecord());
                }
            }

            // No retry is made; after a failed start no results arrive until the scanner is
            // started again.
            public void onScanFailed(int errorCode) {
                Log.w("BluetoothLeScannerV21", "Scan failed: " + errorCode);
            }
        };
    }

    @Override
    protected void startScan() {
        if (!getAdapter().isEnabled()) {
            return;
        }
        ScanSettings scanSettings = ScanSettingsBuilder.INSTANCE.buildSettings();
        // getBluetoothLeScanner returns null while Bluetooth is off, so the scan is skipped in
        // that case too.
        BluetoothLeScanner scanner = getAdapter().getBluetoothLeScanner();
        if (scanner != null) {
            // A null filter list lets every advertisement reach the listener, which picks out the
            // wanted service UUID itself.
            scanner.startScan(null, scanSettings, this.callback);
        }
    }

    @Override
    protected void stopScan() {
        // Errors from stopping are swallowed, and with the adapter off nothing is called.
        try {
            if (!getAdapter().isEnabled()) {
                return;
            }
            BluetoothLeScanner scanner = getAdapter().getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(this.callback);
            }
        } catch (Exception unused) {
        }
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
