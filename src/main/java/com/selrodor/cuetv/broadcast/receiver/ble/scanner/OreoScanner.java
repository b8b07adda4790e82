/*
 * Scanner for API 26 and up that has scan results delivered as broadcasts through a PendingIntent
 * rather than a callback. start registers the receiver, builds an intent for ACTION_BLE_SCAN aimed
 * at this app and starts the scan with it. The receiver subclass passes each result to the
 * listener. pendingIntent is non-null between start and stop, and stop unregisters the receiver
 * and stops the scan with that same PendingIntent.
 */
package com.selrodor.cuetv.broadcast.receiver.ble.scanner;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

@TargetApi(26)
public final class OreoScanner implements Scanner {

    private final Context context;
    private final CUEScanResultListener listener;
    private final BluetoothAdapter adapter;
    private PendingIntent pendingIntent;
    private final CUEBleScannerReceiver receiver;

    public OreoScanner(Context context, CUEScanResultListener listener) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.listener = listener;
        // The application context is used for both register and unregister, so the pair matches,
        // and it is the key the receiver's per-app count uses.
        this.context = context.getApplicationContext();
        this.receiver = new CUEBleScannerReceiver() {
            public void onDeviceFound(BluetoothDevice device, int rssi, ScanRecord scanRecord) {
                Intrinsics.checkNotNullParameter(device, "device");
                OreoScanner.this.listener.onDeviceFound(device, rssi, scanRecord);
            }
        };
        // getDefaultAdapter returns null on devices without Bluetooth.
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        Intrinsics.checkNotNullExpressionValue(defaultAdapter, "BluetoothAdapter.getDefaultAdapter()");
        if (defaultAdapter == null) {
            throw new IllegalStateException("Bluetooth is not available");
        }
        this.adapter = defaultAdapter;
    }

    @Override
    public void start() {
        this.receiver.register(this.context);
        ScanSettings scanSettings = ScanSettingsBuilder.INSTANCE.buildSettings();
        Intent scanResultIntent = new Intent(CUEBleScannerReceiver.ACTION_BLE_SCAN);
        // Setting the package makes the broadcast explicit, so it reaches only this app's
        // receiver.
        scanResultIntent.setPackage(this.context.getPackageName());
        // stop() passes this same PendingIntent to stopScan, so the scan is identified by the
        // request code and intent used here. The request code is this scanner's own, so its stop()
        // leaves another scanner's scan on. Mutable, so that the scanner can add its results.
        PendingIntent scanIntent = PendingIntent.getBroadcast(this.context, System.identityHashCode(this), scanResultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        this.pendingIntent = scanIntent;
        if (scanIntent != null) {
            BluetoothLeScanner scanner = this.adapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.startScan(null, scanSettings, scanIntent);
            }
        }
    }

    @Override
    public void stop() {
        PendingIntent scanIntent = this.pendingIntent;
        // stop() without a prior start(), or a second stop(), finds null here and only clears the
        // field.
        if (scanIntent != null) {
            this.receiver.unregister(this.context);
            BluetoothLeScanner scanner = this.adapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(scanIntent);
            }
        }
        this.pendingIntent = null;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
