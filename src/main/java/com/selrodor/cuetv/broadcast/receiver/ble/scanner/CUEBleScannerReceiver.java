/*
 * Base receiver for scan results delivered as broadcasts. onReceive reads the ScanResult list from
 * an ACTION_BLE_SCAN intent and calls onDeviceFound, which subclasses supply, for each entry.
 * register and unregister add and remove the receiver and keep a count per application in a static
 * weak map, which isAnyRegistered reads. unregister must get a context able to unregister what
 * register registered, since it calls unregisterReceiver on it.
 */
package com.selrodor.cuetv.broadcast.receiver.ble.scanner;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import kotlin.jvm.internal.Intrinsics;

@Keep
@TargetApi(26)
public abstract class CUEBleScannerReceiver extends BroadcastReceiver implements CUEScanResultListener {

    /**
     * Makes repeated register or unregister calls no-ops, so each instance moves the shared count
     * by at most one in either direction.
     */
    private boolean isRegistered;
    /**
     * Scanner receivers registered, per application. While the running app has one, it takes the
     * scan results itself.
     */
    private static final Map<Context, Integer> registeredReceivers = new WeakHashMap<>();

    /**
     * Keyed by the application context, so any context of the same app gives the same answer.
     * Access is synchronized because WeakHashMap is not thread-safe.
     */
    public static boolean isAnyRegistered(@NonNull Context context) {
        synchronized (registeredReceivers) {
            Integer count = registeredReceivers.get(context.getApplicationContext());
            return count != null && count > 0;
        }
    }

    /**
     * merge adds change to the current count, starting from change itself. Example: two registers
     * then one unregister leave 1; the entry stays at 0 rather than being removed.
     */
    private static void countRegistered(Context context, int change) {
        synchronized (registeredReceivers) {
            registeredReceivers.merge(context.getApplicationContext(), change, Integer::sum);
        }
    }

    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");

        // An error broadcast carries no results, so it is only logged; 0 is the fallback if the
        // extra is not an int.
        if (intent.hasExtra(BluetoothLeScanner.EXTRA_ERROR_CODE)) {
            Log.w(TAG, "BLE scanner failed " + intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, 0));
            return;
        }
        // Broadcasts without a result list are ignored.
        if (!intent.hasExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT)) {
            return;
        }
        List<ScanResult> scanResults = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
        if (scanResults != null) {
            Iterator<ScanResult> it = scanResults.iterator();
            while (it.hasNext()) {
                ScanResult scan = it.next();
                Intrinsics.checkNotNullExpressionValue(scan, "scan");
                BluetoothDevice device = scan.getDevice();
                Intrinsics.checkNotNullExpressionValue(device, "scan.device");
                onDeviceFound(device, scan.getRssi(), scan.getScanRecord());
            }
        }
    }

    public final void register(@NonNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (isRegistered) {
            return;
        }
        IntentFilter filter = new IntentFilter(ACTION_BLE_SCAN);
        // From API 33 the flag keeps the receiver from taking broadcasts sent by other apps; the
        // scan intent is aimed at this app's own package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
        isRegistered = true;
        countRegistered(context, 1);
    }

    public final void unregister(@NonNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (!isRegistered) {
            return;
        }
        context.unregisterReceiver(this);
        isRegistered = false;
        countRegistered(context, -1);
    }

    public static final String ACTION_BLE_SCAN = "com.selrodor.cuetv.broadcast.ble.scanner.ACTION_BLE_SCAN";
    private static final String TAG = "CUEBleScannerReceiver";
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
            // prevent instance creation
        }
    }

}
