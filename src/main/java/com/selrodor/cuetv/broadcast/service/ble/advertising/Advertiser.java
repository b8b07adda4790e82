/*
 * Base for the two BLE advertising strategies. It captures the platform LE advertiser from the
 * default adapter, keeps the service UUID and timeout for subclasses, and builds service-data
 * payloads under a size limit that subclasses may raise. The nested factory picks the
 * advertising-set variant on API 26 and later and the legacy variant below that. Subclasses
 * implement advertise() and stopAdvertising() around these pieces.
 */
package com.selrodor.cuetv.broadcast.service.ble.advertising;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.Build;
import android.os.ParcelUuid;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

@TargetApi(21)
public abstract class Advertiser {
    public static final AdvertiserFactory FACTORY = new AdvertiserFactory(null);
    /**
     * May be null when the adapter offers no LE advertiser, for example while Bluetooth is off;
     * subclasses check it before each call.
     */
    private final BluetoothLeAdvertiser advertiser;
    private final String serviceUuid;
    /**
     * Milliseconds; each subclass converts it to the unit its platform API expects.
     */
    private final int timeout;

    public abstract void advertise(byte[] bytes);

    public abstract void stopAdvertising();

    public Advertiser(String serviceUuid, int timeout) {
        Intrinsics.checkParameterIsNotNull(serviceUuid, "uuid");
        this.serviceUuid = serviceUuid;
        this.timeout = timeout;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            this.advertiser = adapter.getBluetoothLeAdvertiser();
            return;
        }
        throw new IllegalStateException("Bluetooth adapter is not available");
    }

    protected final BluetoothLeAdvertiser getAdvertiser() {
        return this.advertiser;
    }

    protected final int getTimeout() {
        return this.timeout;
    }

    protected final String getServiceUuid() {
        return this.serviceUuid;
    }

    /**
     * 31 bytes is the payload limit of a legacy advertising packet; ExtendedAdvertiser overrides
     * this with the adapter's reported maximum.
     */
    public int getMaxDataLength() {
        return 31;
    }

    public final AdvertiseData buildAdvertiseData(String serviceDataUuid, byte[] bytes) {
        Intrinsics.checkParameterIsNotNull(serviceDataUuid, "uuid");
        Intrinsics.checkParameterIsNotNull(bytes, "bytes");
        int maxDataLength = getMaxDataLength();
        // Example: with the 31-byte base limit, a 31-byte payload passes, while a 32-byte one
        // throws an IllegalArgumentException that names both sizes.
        if (bytes.length <= maxDataLength) {
            // fromString throws IllegalArgumentException when the UUID string is malformed.
            ParcelUuid parcelUuid = ParcelUuid.fromString(serviceDataUuid);
            AdvertiseData advertiseData = new AdvertiseData.Builder().addServiceData(parcelUuid, bytes).build();
            Intrinsics.checkExpressionValueIsNotNull(advertiseData, "AdvertiseData.Builder()\n…\n                .build()");
            return advertiseData;
        }
        throw new IllegalArgumentException("Message is too big: " + bytes.length + ". Max is " + maxDataLength);
    }

    public static final class AdvertiserFactory {
        private AdvertiserFactory() {
        }

        public AdvertiserFactory(DefaultConstructorMarker marker) {
            this();
        }

        public final Advertiser create(String serviceUuid, int timeout) {
            Intrinsics.checkParameterIsNotNull(serviceUuid, "uuid");
            // API 26 (O) introduced advertising sets; older devices fall back to startAdvertising
            // with AdvertiseSettings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return new ExtendedAdvertiser(serviceUuid, timeout);
            }
            return new LegacyAdvertiser(serviceUuid, timeout);
        }
    }
}
