package com.selrodor.live.broadcast;

import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertisingSetCallback;
import android.bluetooth.le.AdvertisingSetParameters;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.PeriodicAdvertisingParameters;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

/** Records the data of an advertising set, which Robolectric's own shadow passes on unseen. */
@Implements(BluetoothLeAdvertiser.class)
public class RecordingAdvertiser extends ShadowBluetoothLeAdvertiser {
    static AdvertiseData advertised;

    @Implementation
    protected void startAdvertisingSet(AdvertisingSetParameters parameters, AdvertiseData advertiseData,
            AdvertiseData scanResponse, PeriodicAdvertisingParameters periodicParameters,
            AdvertiseData periodicData, int duration, int maxExtendedAdvertisingEvents,
            AdvertisingSetCallback callback) {
        advertised = advertiseData;
    }
}
