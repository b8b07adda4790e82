package com.selrodor.live.utils.map;

import android.content.Context;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Camera positions for the UPN map.
 */
public final class MapUtils {
    /**
     * Metres in one degree of latitude (and of longitude at the equator).
     */
    private static final double METERS_PER_DEGREE = 111320d;

    private MapUtils() {
    }

    /**
     * A camera update that frames a circle of {@code radius} metres around {@code center}. The size
     * comes from the screen, since the map may not be laid out yet.
     */
    public static CameraUpdate getCameraUpdate(Context context, LatLng center, int radius) {
        final double latDelta = radius / METERS_PER_DEGREE;
        final double lngDelta = radius / (METERS_PER_DEGREE * Math.cos(Math.toRadians(center.latitude)));
        final LatLngBounds bounds = new LatLngBounds(
                new LatLng(center.latitude - latDelta, center.longitude - lngDelta),
                new LatLng(center.latitude + latDelta, center.longitude + lngDelta));

        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return CameraUpdateFactory.newLatLngBounds(bounds, metrics.widthPixels, metrics.heightPixels, 0);
    }
}
