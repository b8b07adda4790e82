// Stands in for Google Maps (com.google.android.gms:play-services-maps), whose map needs Google Play
// services, which this machine does not have: LatLng, a point in degrees.
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
