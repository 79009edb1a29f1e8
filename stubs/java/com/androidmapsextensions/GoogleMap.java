/*
 * Stand-in for com.androidmapsextensions.GoogleMap (android-maps-extensions over Google Play
 * services maps, which cannot run under Robolectric). It keeps the markers, the camera and the
 * clustering in memory, computes the visible region from the map view's size (see
 * com.google.android.gms.maps.Projection), groups markers into clusters on a world grid of
 * clusterSize dp cells, shows info windows inside the map view and calls the listeners the way
 * the real map does (camera listeners after each camera change, posted to the main thread).
 * getDisplayedMarkers, clickMarker and clickInfoWindow stand for what the user sees and taps.
 */
package com.androidmapsextensions;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GoogleMap {

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    /** Size used while the map view is not laid out. */
    private static final int DEFAULT_WIDTH = 480, DEFAULT_HEIGHT = 800;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private FrameLayout view;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private ClusteringSettings clustering;
    private List<Marker> displayed;
    private Marker infoWindowMarker;
    private View infoWindowView;
    private boolean myLocationEnabled;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnCameraChangeListener onCameraChangeListener;
    private OnCameraMoveListener onCameraMoveListener;

    GoogleMap(FrameLayout view) {
        this.view = view;
    }

    void attach(FrameLayout view) {
        this.view = view;
        infoWindowView = null;
        if (infoWindowMarker != null) {
            showInfoWindow(infoWindowMarker);
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options.getPosition(), options.getTitle(), options.getIcon(), options.getData(), null);
        markers.add(marker);
        invalidate();
        return marker;
    }

    /** Every marker added and not removed. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public void clear() {
        markers.clear();
        hideInfoWindow();
        invalidate();
    }

    void remove(Marker marker) {
        markers.remove(marker);
        if (infoWindowMarker == marker) {
            hideInfoWindow();
        }
        invalidate();
    }

    void invalidate() {
        displayed = null;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.applyTo(camera);
        invalidate();
        final CameraPosition moved = camera;
        handler.post(() -> {
            if (onCameraMoveListener != null) {
                onCameraMoveListener.onCameraMove();
            }
            if (onCameraChangeListener != null) {
                onCameraChangeListener.onCameraChange(moved);
            }
        });
    }

    /** Moves at once: the stand-in does not animate. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Projection getProjection() {
        int width = view != null && view.getWidth() > 0 ? view.getWidth() : DEFAULT_WIDTH;
        int height = view != null && view.getHeight() > 0 ? view.getHeight() : DEFAULT_HEIGHT;
        float density = view != null ? view.getResources().getDisplayMetrics().density : 1f;
        return new Projection(camera, width, height, density);
    }

    public void setClustering(ClusteringSettings settings) {
        clustering = settings;
        invalidate();
    }

    /**
     * This stub only stores the flag, with no location layer and no permission check; the real map
     * needs a location permission and throws SecurityException without it.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    public Marker getMarkerShowingInfoWindow() {
        return infoWindowMarker;
    }

    /** The info window on screen, or null. */
    public View getInfoWindowView() {
        return infoWindowView;
    }

    /**
     * This stub adds the view itself to the map layout as a live view, and a click anywhere on it
     * calls clickInfoWindow; the real map draws the info window as a still image, so views inside
     * it do not react to touches.
     */
    void showInfoWindow(Marker marker) {
        hideInfoWindow();
        infoWindowMarker = marker;
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                View contents = infoWindowAdapter.getInfoContents(marker);
                if (contents != null) {
                    window = frame(contents);
                }
            }
        }
        // Without an adapter view, this stub shows only the title; the real default window also
        // shows the marker's snippet.
        if (window == null) {
            TextView title = new TextView(view.getContext());
            title.setText(marker.getTitle());
            window = frame(title);
        }
        if (window.getParent() != null) {
            ((ViewGroup) window.getParent()).removeView(window);
        }
        window.setOnClickListener(v -> clickInfoWindow());
        infoWindowView = window;
        if (view != null) {
            view.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
        }
    }

    void hideInfoWindow() {
        if (infoWindowView != null && infoWindowView.getParent() != null) {
            ((ViewGroup) infoWindowView.getParent()).removeView(infoWindowView);
        }
        infoWindowView = null;
        infoWindowMarker = null;
    }

    private View frame(View contents) {
        FrameLayout frame = new FrameLayout(view.getContext());
        frame.setBackgroundColor(0xFFFFFFFF);
        if (contents.getParent() != null) {
            ((ViewGroup) contents.getParent()).removeView(contents);
        }
        frame.addView(contents);
        return frame;
    }

    /**
     * The markers as drawn: single markers, and with clustering on, one cluster marker for every
     * world grid cell of clusterSize dp holding two or more markers at the current zoom.
     */
    public List<Marker> getDisplayedMarkers() {
        if (displayed != null) {
            return new ArrayList<>(displayed);
        }
        List<Marker> result = new ArrayList<>();
        if (clustering == null || !clustering.isEnabled()) {
            result.addAll(markers);
        } else {
            // The grid is fixed to the world at this zoom (not to the screen), in dp.
            double worldSize = 256 * Math.pow(2, camera.zoom);
            double cell = clustering.getClusterSize();
            Map<String, List<Marker>> cells = new LinkedHashMap<>();
            for (Marker marker : markers) {
                LatLng p = marker.getPosition();
                double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(p.latitude))));
                double x = (p.longitude + 180) / 360 * worldSize;
                double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
                String key = (long) Math.floor(x / cell) + ":" + (long) Math.floor(y / cell);
                cells.computeIfAbsent(key, k -> new ArrayList<>()).add(marker);
            }
            for (List<Marker> group : cells.values()) {
                if (group.size() == 1) {
                    result.add(group.get(0));
                    continue;
                }
                double lat = 0, lng = 0;
                for (Marker marker : group) {
                    lat += marker.getPosition().latitude;
                    lng += marker.getPosition().longitude;
                }
                ClusterOptionsProvider provider = clustering.getClusterOptionsProvider();
                ClusterOptions options = provider != null ? provider.getClusterOptions(new ArrayList<>(group)) : new ClusterOptions();
                result.add(new Marker(this, new LatLng(lat / group.size(), lng / group.size()), null,
                        options.getIcon(), null, group));
            }
        }
        displayed = result;
        return new ArrayList<>(result);
    }

    /** The user taps a marker (one of getDisplayedMarkers). */
    public void clickMarker(Marker marker) {
        if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
            marker.showInfoWindow();
            moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        }
    }

    /** The user taps the open info window. */
    public void clickInfoWindow() {
        if (infoWindowMarker != null && onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(infoWindowMarker);
        }
    }
}
