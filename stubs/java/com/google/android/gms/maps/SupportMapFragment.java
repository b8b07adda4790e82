// Stands in for Google Maps (com.google.android.gms:play-services-maps), whose map needs Google Play
// services, which this machine does not have. This SupportMapFragment shows an empty view and hands
// its GoogleMap to getMapAsync's callback at once.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(map);
    }

    /** The stand-in's map, to look at the markers and camera it was given. */
    public GoogleMap getMap() {
        return map;
    }
}
