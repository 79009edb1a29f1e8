/*
 * Stand-in for com.google.android.gms.maps.CameraUpdateFactory (Google Play services maps): the
 * camera changes the app's code asks for.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /**
     * These factory methods work without any maps initialization, unlike the Maps SDK, whose
     * CameraUpdateFactory fails until the maps library has been initialized.
     */
    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(current -> position);
    }

    public static CameraUpdate newLatLng(LatLng target) {
        return new CameraUpdate(current -> CameraPosition.builder(current).target(target).build());
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(current -> CameraPosition.builder(current).target(target).zoom(zoom).build());
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(current -> CameraPosition.builder(current).zoom(zoom).build());
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate(current -> CameraPosition.builder(current).zoom(current.zoom + 1).build());
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate(current -> CameraPosition.builder(current).zoom(current.zoom - 1).build());
    }
}
