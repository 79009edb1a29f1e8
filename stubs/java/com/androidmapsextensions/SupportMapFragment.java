/*
 * Stand-in for com.androidmapsextensions.SupportMapFragment (android-maps-extensions over Google
 * Play services maps, which cannot run under Robolectric): a support Fragment showing a plain
 * view that hosts the stand-in GoogleMap. The map lives as long as the fragment, so a retained
 * fragment keeps its markers and camera; getExtendedMapAsync calls back on the main thread.
 */
package com.androidmapsextensions;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout mapView = new FrameLayout(inflater.getContext());
        mapView.setBackgroundColor(0xFFE5E3DF);
        if (map == null) {
            map = new GoogleMap(mapView);
        } else {
            map.attach(mapView);
        }
        return mapView;
    }

    public void getExtendedMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    /** The map once the view exists, else null. */
    public GoogleMap getExtendedMap() {
        return map;
    }
}
