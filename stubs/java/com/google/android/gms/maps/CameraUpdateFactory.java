// Stands in for Google Maps (com.google.android.gms:play-services-maps), whose CameraUpdateFactory
// needs Google Play services (MapsInitializer), which this machine does not have.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate(bounds, width, height, padding);
    }
}
