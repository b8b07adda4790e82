/*
 * Reports the Bluetooth adapter's on/off state to a subclass through isEnabled. It reports once
 * when start runs and again on each later state-change broadcast. start registers this receiver
 * for adapter state changes and immediately pushes the current state, and stop unregisters it.
 * When the instance is added as a lifecycle observer, lifecycle start and stop events call these
 * two methods. The isRegistered flag turns repeated start or stop calls into no-ops.
 */
package com.selrodor.cuetv.broadcast.utils.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import java.util.concurrent.atomic.AtomicBoolean;

@Keep
public abstract class BluetoothStateListener extends BroadcastReceiver implements LifecycleObserver {
    public static final Companion Companion = new Companion();
    private static final String TAG = BluetoothStateListener.class.getSimpleName();

    private final Context context;
    private AtomicBoolean isRegistered;

    public BluetoothStateListener(Context context) {
        this.context = context;
        isRegistered = new AtomicBoolean(false);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only adapter state-change broadcasts are handled; any other action is ignored.
        if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) return;

        // A missing state extra yields -1, which is not STATE_ON, so it is reported as disabled.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
        Log.d(TAG, "BT state changed: " + state);

        // Transitional states such as turning on or turning off also report false; only the fully
        // on state reports true.
        if (state == BluetoothAdapter.STATE_ON) {
            isEnabled(true);
        } else {
            isEnabled(false);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    @SuppressLint("MissingPermission")
    public final void start() {
        // Skipping here avoids registering the same receiver twice.
        if (isRegistered.get()) return;

        context.registerReceiver(this, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // No default adapter means the device has no Bluetooth, which is reported as disabled.
        if (bluetoothAdapter != null) {
            isEnabled(bluetoothAdapter.isEnabled());
        } else {
            isEnabled(false);
        }
        isRegistered.set(true);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public final void stop() {
        if (isRegistered.get()) {
            context.unregisterReceiver(this);
            isRegistered.set(false);
        }
    }

    public abstract void isEnabled(boolean enabled);

    /**
     * Has no members, and its private constructor leaves the Companion field as its only instance.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
