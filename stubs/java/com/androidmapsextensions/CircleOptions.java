/*
 * Stand-in for com.androidmapsextensions.CircleOptions (android-maps-extensions): a circle's
 * centre and radius in metres.
 */
package com.androidmapsextensions;

import com.google.android.gms.maps.model.LatLng;

public class CircleOptions {

    private LatLng center;
    private double radius;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }
}
