/*
 * Stand-in for com.androidmapsextensions.OnMapReadyCallback (android-maps-extensions, which wraps
 * Google Play services maps and cannot run under Robolectric): called once the map can be used.
 */
package com.androidmapsextensions;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
