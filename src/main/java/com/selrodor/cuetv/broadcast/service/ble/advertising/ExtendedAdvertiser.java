/*
 * Advertises payloads through one platform advertising set on API 26 and later. The first
 * advertise() starts a set through the callback. Once onAdvertisingSetStarted stores that set,
 * later calls swap its data in place: disable, set the data, then re-enable with the timeout. A
 * new set uses legacy mode for payloads of up to 31 bytes and extended mode for longer ones, up to
 * the adapter's reported limit. stopAdvertising() and onAdvertisingSetStopped both clear the
 * stored set, so the next advertise() begins a new one.
 */
package com.selrodor.cuetv.broadcast.service.ble.advertising;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertisingSet;
import android.bluetooth.le.AdvertisingSetCallback;
import android.bluetooth.le.AdvertisingSetParameters;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.util.Log;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

@TargetApi(26)
public final class ExtendedAdvertiser extends Advertiser {
    public static final Companion Companion = new Companion(null);
    private static final String TAG = ExtendedAdvertiser.class.getSimpleName();
    /**
     * Null means no started set is known, so advertise() must start one rather than update one.
     */
    private AdvertisingSet advertisingSet;
    /**
     * One callback for the object's lifetime; the platform identifies a set by its callback, so
     * stopAdvertisingSet with this instance reaches whichever set this object started.
     */
    private final AdvertisingSetCallback callback;

    public ExtendedAdvertiser(String serviceUuid, int timeout) {
        super(serviceUuid, timeout);
        Intrinsics.checkParameterIsNotNull(serviceUuid, "uuid");
        this.callback = new SetCallback();
    }

    @Override
    public void advertise(byte[] bytes) {
        Intrinsics.checkParameterIsNotNull(bytes, "bytes");
        AdvertiseData advertiseData = buildAdvertiseData(getServiceUuid(), bytes);
        // Duration is given in units of 10 ms
        int duration = getTimeout() / 10;
        // Set only once onAdvertisingSetStarted arrives, so calls made before then start a new
        // set; cleared again by stopAdvertising().
        AdvertisingSet set = this.advertisingSet;
        // Example: the default 5000 ms timeout gives a duration of 500, that is 5 s. A timeout
        // below 10 ms gives 0, which the platform treats as advertising until disabled.
        if (set != null) {
            // Disabling before setAdvertisingData changes the payload without tearing the set
            // down. The set keeps the legacy or extended mode it was started with, and re-enabling
            // applies the duration to the new payload.
            set.enableAdvertising(false, 0, 0);
            set.setAdvertisingData(advertiseData);
            set.enableAdvertising(true, duration, 0);
            return;
        }
        // Example: a 20-byte payload gives legacy=true; a 40-byte payload, allowed only when the
        // adapter reports a larger maximum, starts an extended set.
        AdvertisingSetParameters setParameters = Companion.createParameters(bytes.length <= super.getMaxDataLength());
        Log.d(TAG, "Starting advertising: " + advertiseData);
        BluetoothLeAdvertiser advertiser = getAdvertiser();
        if (advertiser != null) {
            // A start still waiting for its set is dropped first: the platform refuses a second
            // start with a callback that is already associated with one.
            advertiser.stopAdvertisingSet(this.callback);
            // The three nulls skip scan-response data, periodic parameters and periodic data.
            // maxExtendedAdvertisingEvents 0 sets no event limit, leaving the duration as the only
            // time limit.
            advertiser.startAdvertisingSet(setParameters, advertiseData, null, null, null, duration, 0, this.callback);
        }
    }

    @Override
    public int getMaxDataLength() {
        // The adapter is queried on each call; a non-positive report falls back to the 31-byte
        // base limit.
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        Intrinsics.checkExpressionValueIsNotNull(defaultAdapter, "BluetoothAdapter.getDefaultAdapter()");
        int max = defaultAdapter.getLeMaximumAdvertisingDataLength();
        return max > 0 ? max : super.getMaxDataLength();
    }

    @Override
    public void stopAdvertising() {
        Log.d(TAG, "Stopping advertising");
        BluetoothLeAdvertiser advertiser = getAdvertiser();
        if (advertiser != null) {
            advertiser.stopAdvertisingSet(this.callback);
        }
        // Cleared here too, so an advertise() before onAdvertisingSetStopped arrives starts a new
        // set rather than updating the stopped one.
        this.advertisingSet = null;
    }

    private final class SetCallback extends AdvertisingSetCallback {
        public SetCallback() {
        }

        @Override
        public void onAdvertisingSetStarted(AdvertisingSet advertisingSet, int txPower, int status) {
            String message;
            String tag;
            // Stored before the status is checked, so whatever set the platform reports here, even
            // with a failure status, becomes the target of later in-place updates.
            ExtendedAdvertiser.this.advertisingSet = advertisingSet;
            if (status != ADVERTISE_SUCCESS) {
                if (status == ADVERTISE_FAILED_DATA_TOO_LARGE) {
                    tag = ExtendedAdvertiser.TAG;
                    message = "Message is too large";
                } else if (status == ADVERTISE_FAILED_TOO_MANY_ADVERTISERS) {
                    tag = ExtendedAdvertiser.TAG;
                    message = "Too many advertisers";
                } else if (status == ADVERTISE_FAILED_ALREADY_STARTED) {
                    tag = ExtendedAdvertiser.TAG;
                    message = "Previous advertise is still running";
                } else if (status == ADVERTISE_FAILED_INTERNAL_ERROR) {
                    tag = ExtendedAdvertiser.TAG;
                    message = "Internal error";
                } else if (status == ADVERTISE_FAILED_FEATURE_UNSUPPORTED) {
                    tag = ExtendedAdvertiser.TAG;
                    message = "Feature not supported";
                } else {
                    // Status codes not listed above return without logging anything.
                    return;
                }
                Log.w(tag, message);
                return;
            }
            Log.d(ExtendedAdvertiser.TAG, "Advertising successfully started");
        }

        @Override
        public void onAdvertisingSetStopped(AdvertisingSet advertisingSet) {
            Log.d(ExtendedAdvertiser.TAG, "Advertising successfully stopped");
            // Once the set is reported stopped, the next advertise() starts a new set instead of
            // updating this one.
            ExtendedAdvertiser.this.advertisingSet = null;
        }

        @Override
        public void onAdvertisingEnabled(AdvertisingSet advertisingSet, boolean enabled, int status) {
            // Does not touch advertisingSet, so a set disabled when its duration ends stays
            // stored, and the next advertise() re-enables it instead of starting a new one.
            Log.d(ExtendedAdvertiser.TAG, "Advertising enabled=" + enabled);
        }

        @Override
        public void onAdvertisingDataSet(AdvertisingSet advertisingSet, int status) {
            // The status is only logged; a failed data update is not retried.
            Log.d(ExtendedAdvertiser.TAG, "Advertising data set: " + status);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private final AdvertisingSetParameters createParameters(boolean legacy) {
            // Interval 1600 × 0.625 ms = 1000 ms between advertisements, at TX power 1 dBm. Legacy
            // mode keeps packets readable by scanners without extended-advertising support; it
            // holds 31 bytes, so a longer payload that getMaxDataLength() allows goes out extended.
            return new AdvertisingSetParameters.Builder().setTxPowerLevel(AdvertisingSetParameters.TX_POWER_HIGH).setInterval(AdvertisingSetParameters.INTERVAL_HIGH).setLegacyMode(legacy).setConnectable(false).build();
        }
    }

    public static final String getTag() {
        return TAG;
    }
}
