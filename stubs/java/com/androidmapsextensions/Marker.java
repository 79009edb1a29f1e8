/*
 * Stand-in for com.androidmapsextensions.Marker (android-maps-extensions): a pin on the stand-in
 * GoogleMap, or a cluster of pins made by its clustering (isCluster, getMarkers).
 */
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Marker {

    private final GoogleMap map;
    private final List<Marker> grouped;
    private LatLng position;
    private String title;
    private BitmapDescriptor icon;
    private Object data;

    Marker(GoogleMap map, LatLng position, String title, BitmapDescriptor icon, Object data, List<Marker> grouped) {
        this.map = map;
        this.position = position;
        this.title = title;
        this.icon = icon;
        this.data = data;
        this.grouped = grouped;
    }

    public boolean isCluster() {
        return grouped != null;
    }

    /** A copy of the markers a cluster groups; null for a single marker. */
    public List<Marker> getMarkers() {
        return grouped == null ? null : new ArrayList<>(grouped);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        map.invalidate();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void remove() {
        map.remove(this);
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        if (isInfoWindowShown()) {
            map.hideInfoWindow();
        }
    }

    public boolean isInfoWindowShown() {
        return map.getMarkerShowingInfoWindow() == this;
    }

    @Override
    public String toString() {
        return (isCluster() ? "Cluster(" + grouped.size() + ")" : "Marker(" + title + ")") + "@" + position;
    }
}
