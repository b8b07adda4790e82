/*
 * Advertises payloads through the pre-API-26 startAdvertising call and restarts for every payload.
 * advertise() first stops any advertising tied to the shared callback. It then starts again with
 * low-latency, high-power, non-connectable settings whose timeout is the constructor's value in
 * milliseconds. Results arrive asynchronously on the callback, which only logs them; failures are
 * not passed back to callers.
 */
package com.selrodor.cuetv.broadcast.service.ble.advertising;

import android.annotation.TargetApi;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.util.Log;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

@TargetApi(21)
public final class LegacyAdvertiser extends Advertiser {
    public static final Companion Companion = new Companion(null);
    private static final String TAG = LegacyAdvertiser.class.getSimpleName();
    /**
     * One callback for the object's lifetime; the platform ties an advertisement to its callback,
     * so stopping with this instance ends whatever the previous advertise() started.
     */
    private final AdvertiseCallback callback = new LegacyCallback();

    public LegacyAdvertiser(String serviceUuid, int timeout) {
        super(serviceUuid, timeout);
        Intrinsics.checkParameterIsNotNull(serviceUuid, "uuid");
    }

    @Override
    public void advertise(byte[] bytes) {
        Intrinsics.checkParameterIsNotNull(bytes, "bytes");
        // Stopping first is required because starting again with a callback that is still
        // advertising fails with ADVERTISE_FAILED_ALREADY_STARTED.
        stopAdvertising();
        // The settings builder accepts 0 to 180000 ms and throws IllegalArgumentException outside
        // that range; 0 disables the limit, and the default 5000 gives 5 s of advertising per
        // payload.
        AdvertiseSettings settings = Companion.createSettings(getTimeout());
        // Built after the stop, so a payload that is too large throws after the previous
        // advertisement has already ended.
        AdvertiseData advertiseData = buildAdvertiseData(getServiceUuid(), bytes);
        Log.d(TAG, "Starting advertising: " + advertiseData);
        BluetoothLeAdvertiser advertiser = getAdvertiser();
        // With a null advertiser, as while Bluetooth is off, the payload is dropped without any
        // log of failure.
        if (advertiser != null) {
            advertiser.startAdvertising(settings, advertiseData, this.callback);
        }
    }

    @Override
    public void stopAdvertising() {
        Log.d(TAG, "Stopping advertising");
        BluetoothLeAdvertiser advertiser = getAdvertiser();
        if (advertiser != null) {
            advertiser.stopAdvertising(this.callback);
        }
    }

    private final class LegacyCallback extends AdvertiseCallback {
        public LegacyCallback() {
        }

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            Intrinsics.checkParameterIsNotNull(settingsInEffect, "settingsInEffect");
            Log.d(LegacyAdvertiser.TAG, "Advertising successfully started: " + settingsInEffect);
        }

        @Override
        public void onStartFailure(int errorCode) {
            String message;
            String tag;
            // Each known error code is mapped to a warning message; unknown codes return without
            // logging.
            if (errorCode == ADVERTISE_FAILED_DATA_TOO_LARGE) {
                tag = LegacyAdvertiser.TAG;
                message = "Message is too large";
            } else if (errorCode == ADVERTISE_FAILED_TOO_MANY_ADVERTISERS) {
                tag = LegacyAdvertiser.TAG;
                message = "Too many advertisers";
            } else if (errorCode == ADVERTISE_FAILED_ALREADY_STARTED) {
                tag = LegacyAdvertiser.TAG;
                message = "Previous advertise is still running";
            } else if (errorCode == ADVERTISE_FAILED_INTERNAL_ERROR) {
                tag = LegacyAdvertiser.TAG;
                message = "Internal error";
            } else if (errorCode == ADVERTISE_FAILED_FEATURE_UNSUPPORTED) {
                tag = LegacyAdvertiser.TAG;
                message = "Feature not supported";
            } else {
                return;
            }
            Log.w(tag, message);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private final AdvertiseSettings createSettings(int timeout) {
            // The timeout goes straight into setTimeout, so each advertise() restarts the time
            // limit for the new payload.
            return new AdvertiseSettings.Builder().setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY).setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH).setConnectable(false).setTimeout(timeout).build();
        }
    }

    public static final String getTag() {
        return TAG;
    }
}
