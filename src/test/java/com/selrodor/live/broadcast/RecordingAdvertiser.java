package com.selrodor.live.broadcast;

import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertisingSetCallback;
import android.bluetooth.le.AdvertisingSetParameters;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.PeriodicAdvertisingParameters;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

import java.util.HashSet;
import java.util.Set;

/**
 * Records the data of an advertising set, which Robolectric's own shadow passes on unseen. As the
 * platform does, it ties each set to its callback until the set is stopped; the set's start is
 * never reported.
 */
@Implements(BluetoothLeAdvertiser.class)
public class RecordingAdvertiser extends ShadowBluetoothLeAdvertiser {
    static AdvertiseData advertised;
    private final Set<AdvertisingSetCallback> callbacks = new HashSet<>();

    @Implementation
    protected void startAdvertisingSet(AdvertisingSetParameters parameters, AdvertiseData advertiseData,
            AdvertiseData scanResponse, PeriodicAdvertisingParameters periodicParameters,
            AdvertiseData periodicData, int duration, int maxExtendedAdvertisingEvents,
            AdvertisingSetCallback callback) {
        if (!callbacks.add(callback)) {
            throw new IllegalArgumentException("callback instance already associated with advertising");
        }
        advertised = advertiseData;
    }

    @Implementation
    protected void stopAdvertisingSet(AdvertisingSetCallback callback) {
        callbacks.remove(callback);
    }
}
