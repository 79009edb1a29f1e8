/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Play services maps): a
 * marker image, kept as the drawable resource id or the bitmap it was made from.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    /** The drawable resource id, or 0 when made from a bitmap. */
    public final int resourceId;
    public final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }
}
