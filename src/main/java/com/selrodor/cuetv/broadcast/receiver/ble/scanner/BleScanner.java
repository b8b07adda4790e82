/*
 * Runs a repeating Bluetooth LE scan cycle for subclasses, which supply only startScan() and
 * stopScan(). start() checks that the adapter is enabled and not already scanning, then hands
 * control to a handler on the main looper. That handler alternates the two: a START message calls
 * startScan() and schedules STOP after the scan duration, and STOP calls stopScan() and schedules
 * START after the pause. The loop runs until stop() removes every pending message. The scanning
 * flag only guards start() and stop() against repeated calls.
 */
package com.selrodor.cuetv.broadcast.receiver.ble.scanner;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class BleScanner implements Scanner {
    private static final String TAG;
    private final BluetoothAdapter adapter;
    /**
     * Built through the default-argument constructor with mask 2: bit 1 is clear, so the 10000 ms
     * scan duration passed in is kept, and bit 2 is set, so the 0 pause is replaced by the 1000 ms
     * default.
     */
    private final ScanCycleHandler cycleHandler = new ScanCycleHandler(10000L, 0L, 2, null);
    /**
     * True from a successful start() until the next stop(); it does not follow whether the cycle
     * is currently in its scan or its pause phase.
     */
    private boolean scanning;

    static {
        new Companion(null);
        TAG = BleScanner.class.getSimpleName();
    }

    /**
     * A null default adapter makes construction fail with an exception, so getAdapter() never
     * returns null on a built scanner.
     */
    public BleScanner() {
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        Intrinsics.checkExpressionValueIsNotNull(defaultAdapter, "BluetoothAdapter.getDefaultAdapter()");
        this.adapter = defaultAdapter;
        if (this.adapter == null) {
            throw new IllegalStateException("Bluetooth is not available");
        }
    }

    protected final BluetoothAdapter getAdapter() {
        return this.adapter;
    }

    /**
     * Called by the cycle handler on each START message to begin one scan pass.
     */
    protected abstract void startScan();

    /**
     * Called on each STOP message and also whenever the cycle is stopped or restarted, even if no
     * scan is running, so implementations must tolerate being called while idle.
     */
    protected abstract void stopScan();

    @Override
    public void start() {
        // With Bluetooth off this only logs a warning and leaves scanning false, so a later
        // start() can try again.
        if (!this.adapter.isEnabled()) {
            Log.w(TAG, "Bluetooth is not enabled");
        } else if (this.scanning) {
            Log.w(TAG, "Scanner has already been started");
        } else {
            // Mark as scanning only after restart() has cleared old messages and posted the start
            // of the scan cycle.
            this.cycleHandler.restart();
            this.scanning = true;
            Log.d(TAG, "Scanner started");
        }
    }

    @Override
    public void stop() {
        // Does nothing unless start() succeeded, so stopScan() is not reached for a scanner that
        // never started.
        if (this.scanning) {
            this.cycleHandler.stop();
            this.scanning = false;
            Log.d(TAG, "Scanner stopped");
        }
    }

    /**
     * Owns the cycle timing; its messages are delivered on the main looper, so the startScan() and
     * stopScan() calls it makes from handleMessage run there.
     */
    private final class ScanCycleHandler extends Handler {
        private final long pauseDuration;
        private final int START_MSG = 1;
        private final int STOP_MSG = 2;
        private final long scanDuration;

        public ScanCycleHandler(long scanDuration, long pauseDuration) {
            super(Looper.getMainLooper());
            this.scanDuration = scanDuration;
            this.pauseDuration = pauseDuration;
        }

        // Bits of mask select the default value for each argument
        public ScanCycleHandler(long scanDuration, long pauseDuration, int mask, DefaultConstructorMarker marker) {
            this((mask & 1) != 0 ? 10000 : scanDuration, (mask & 2) != 0 ? 1000 : pauseDuration);
        }

        public final void restart() {
            // Stopping first drops pending START/STOP messages and ends any running scan, so a
            // restart never leaves two scans or stale timers. The start message begins the scan
            // and its 10 s scan / 1 s pause cycle.
            stop();
            sendEmptyMessage(this.START_MSG);
        }

        public final void stop() {
            // Passing null removes every pending callback and message of this handler, which
            // breaks the START/STOP loop.
            removeCallbacksAndMessages(null);
            BleScanner.this.stopScan();
        }

        @Override
        public void handleMessage(Message msg) {
            Intrinsics.checkParameterIsNotNull(msg, "msg");
            int what = msg.what;
            if (what == this.START_MSG) {
                BleScanner.this.startScan();
                // Each handled message queues exactly one follow-up, so at most one of START or
                // STOP is pending while the cycle runs.
                sendEmptyMessageDelayed(this.STOP_MSG, this.scanDuration);
            } else if (what == this.STOP_MSG) {
                BleScanner.this.stopScan();
                sendEmptyMessageDelayed(this.START_MSG, this.pauseDuration);
            }
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
