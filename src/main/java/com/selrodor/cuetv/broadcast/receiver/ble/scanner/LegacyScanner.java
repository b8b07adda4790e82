/*
 * Scanner for API 18 to 20 that uses BluetoothAdapter.startLeScan with one LeScanCallback. Each
 * callback turns the raw advertisement bytes into a ScanRecord through parseFromBytes, found by
 * reflection in the constructor, and forwards device, RSSI and record to the listener. The same
 * callback object is passed to stopLeScan, which is how the scan is matched and stopped.
 */
package com.selrodor.cuetv.broadcast.receiver.ble.scanner;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;

import java.lang.reflect.Method;

import kotlin.jvm.internal.Intrinsics;

@TargetApi(18)
public final class LegacyScanner extends BleScanner {

    private final CUEScanResultListener listener;
    private final Method parseFromBytesMethod;
    private final BluetoothAdapter.LeScanCallback callback;

    public LegacyScanner(CUEScanResultListener listener) {
        super();
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.listener = listener;
        // looks up ScanRecord.parseFromBytes by reflection
        Method[] methods = ScanRecord.class.getMethods();
        Intrinsics.checkNotNullExpressionValue(methods, "ScanRecord::class.java.methods");
        // Linear search of the public methods: the first one named parseFromBytes wins, and if
        // none is found method stays null and every callback forwards a null record.
        int index = 0;
        int length = methods.length;
        Method method;
        while (true) {
            if (index >= length) {
                method = null;
                break;
            }
            method = methods[index];
            Intrinsics.checkNotNullExpressionValue(method, "method");
            if (Intrinsics.areEqual(method.getName(), "parseFromBytes")) {
                break;
            } else {
                index++;
            }
        }
        this.parseFromBytesMethod = method;
        this.callback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                ScanRecord record;
                Intrinsics.checkNotNullExpressionValue(device, "device");
                Method parseMethod = LegacyScanner.this.parseFromBytesMethod;
                if (scanRecord == null || parseMethod == null) {
                    record = null;
                } else {
                    try {
                        // parseFromBytes is static, so the receiver argument is ignored. Any
                        // failure, including InvocationTargetException, is rethrown unchanged on
                        // the scan callback's thread.
                        record = (ScanRecord) parseMethod.invoke(JavaClassReference.INSTANCE, new Object[]{scanRecord});
                    } catch (Exception e) {
                        throw sneakyThrow(e);
                    }
                }
                LegacyScanner.this.listener.onDeviceFound(device, rssi, record);
            }
        };
    }

    // rethrows the reflection failure unchanged
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so a checked exception passes through without wrapping; the
        // RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

    @Override
    protected void startScan() {
        // With Bluetooth off the call is skipped, so starting does nothing until the adapter is
        // enabled.
        if (!getAdapter().isEnabled()) {
            return;
        }
        getAdapter().startLeScan(this.callback);
    }

    @Override
    protected void stopScan() {
        // Any exception from stopping is swallowed, so stop never fails; with the adapter off the
        // call is skipped.
        try {
            if (!getAdapter().isEnabled()) {
                return;
            }
            getAdapter().stopLeScan(this.callback);
        } catch (Exception unused) {
        }
    }

}
