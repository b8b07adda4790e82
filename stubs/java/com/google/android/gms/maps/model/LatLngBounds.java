// Stands in for Google Maps (com.google.android.gms:play-services-maps), whose map needs Google Play
// services, which this machine does not have: LatLngBounds, the box between two corners.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

}
