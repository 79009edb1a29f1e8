/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate (Google Play services maps): a change of
 * the camera, applied to the current position by the stand-in map.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Change {
        CameraPosition apply(CameraPosition current);
    }

    private final Change change;

    CameraUpdate(Change change) {
        this.change = change;
    }

    /** The camera position after this update, starting from current. */
    public CameraPosition applyTo(CameraPosition current) {
        return change.apply(current);
    }
}
