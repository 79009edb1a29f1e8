/*
 * Shows offices on a clustered map fragment, loading them from a content provider for the visible
 * area and the current zoom band, and handles database update downloads and pending rating
 * uploads. Each camera move stores the position and schedules one marker reload 500 ms after
 * movement stops. The reload picks a zoom band, clears the map if the band changed or a reload is
 * forced, and restarts the markers loader. The loader's cursor is drawn into currentMarkers, which
 * the info window adapter and the click listeners read. A local broadcast opens a download
 * crouton, and the DownloadAware callbacks update it and reload markers after a successful
 * download.
 */
package pl.renririo.cyvarix.modules.offices;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Point;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Toast;

import com.androidmapsextensions.CircleOptions;
import com.androidmapsextensions.ClusterOptions;
import com.androidmapsextensions.ClusterOptionsProvider;
import com.androidmapsextensions.ClusteringSettings;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.OnMapReadyCallback;
import com.androidmapsextensions.SupportMapFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;
import com.octo.android.robospice.SpiceManager;
import com.tbruyelle.rxpermissions2.RxPermissions;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.LifecycleCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pl.cyvarix.common.utils.CommonUtils;
import pl.renririo.cyvarix.R;
import pl.renririo.cyvarix.modules.offices.rest.OfficesSpiceService;
import pl.renririo.cyvarix.modules.offices.rest.RatingResponseListener;
import pl.renririo.cyvarix.modules.offices.rest.comunication.RatingRequest;
import pl.renririo.cyvarix.modules.offices.rest.models.RatingRequestHolder;
import pl.renririo.cyvarix.ui.CroutonDownloadView;
import pl.renririo.cyvarix.utils.Globals;
import pl.renririo.cyvarix.utils.PinFactory;
import pl.renririo.cyvarix.utils.Utils;

public class FragmentOfficesMap extends SupportMapFragment implements DownloadDbTask.DownloadAware, LoaderManager.LoaderCallbacks<Cursor> {


    private static final String TAG = FragmentOfficesMap.class.getCanonicalName();
    /**
     * Loader ids. onCreateLoader treats LOADER_ID_MARKERS specially and builds the ratings query
     * for every other id. onLoadFinished acts only on LOADER_ID_MARKERS and LOADER_RATINGS.
     */
    private static final int LOADER_RATINGS = 321, LOADER_RATINGS_UPDATE = 210, LOADER_ID_MARKERS = 123;
    GoogleMap map;
    DownloadDbTask downloadDbTask;
    private PinFactory pinFactory;
    private CroutonDownloadView croutonView;
    private Crouton crouton;
    private CameraPosition currentPosition;
    /**
     * Maps each drawn marker to its office or group info. The same instance goes to
     * OfficeInfoWindowAdapter, so every put or clear here changes what info windows show. It is
     * emptied whenever the map is cleared, so it never holds markers that are gone from the map.
     */
    private HashMap<Marker, OfficeMarkerInfo> currentMarkers = new HashMap<>();
    /**
     * Starts at CLUSTERING_LEVEL_OFFICE. Comparing it with the level for the new zoom tells
     * reloadMarkers whether the markers drawn so far still fit.
     */
    private int currentClusteringLevel = 0;
    private static final int CLUSTERING_LEVEL_OFFICE =  0, CLUSTERING_LEVEL_CITY = 1,
            CLUSTERING_LEVEL_GMINA = 2, CLUSTERING_LEVEL_POWIAT = 3, CLUSTERING_LEVEL_WOJEWODZTWO = 4;
    private Handler handler = new Handler();
    /**
     * Reads currentPosition when it runs, not when it is posted, so a reload always uses the last
     * position stored by the camera listener.
     */
    private Runnable reloadMarkersRunnable = new Runnable() {
        @Override
        public void run() {
            reloadMarkers(currentPosition);
        }
    };
    private SpiceManager spiceManager;
    /**
     * A one-shot target set by showOffice. It picks the first camera position and lets drawMarkers
     * open that office's info window, after which it is cleared.
     */
    private LatLng officeToShow;
    private String titleToFind;
    private int detailsFragmentWidth;
    private int detailsFragmentHeight;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        croutonView = new CroutonDownloadView(getActivity(), this);
        pinFactory = new PinFactory(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initMap();
        Intent intent = new Intent(getActivity(), ServiceCheckDatabaseUpdate.class);
        // The service request carries a fixed database type extra. The service is started here,
        // while this fragment receives its result only through newDbReceiver, which is registered
        // while the fragment is resumed.
        intent.putExtra("database_type", 173);
        getActivity().startService(intent);
        // Starts two ratings loaders and one more under a literal id. All three get the ratings
        // cursor from onCreateLoader, since only LOADER_ID_MARKERS gets a markers query.
        getLoaderManager().initLoader(LOADER_RATINGS, null, this);
        getLoaderManager().initLoader(LOADER_RATINGS_UPDATE, null, this);
        getLoaderManager().initLoader(845, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so a new-database broadcast sent while the
        // fragment is paused is not received.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(newDbReceiver, new IntentFilter("action_new_db_available"));
        // Converts the pane size from dp to pixels. For example, 300 dp at density 2.0 gives 600
        // px. The height gets 40 dp extra before scaling, so 200 dp at density 2.0 gives (200 +
        // 40) * 2 = 480 px.
        detailsFragmentWidth = (int) ((getResources().getInteger(R.integer.details_pane_width)) * getResources().getDisplayMetrics().density);
        detailsFragmentHeight = (int) ((getResources().getInteger(R.integer.details_pane_height) + 40) * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(newDbReceiver);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The SpiceManager lives from attach to detach and runs the rating requests sent by
        // sendRemainingRatings.
        spiceManager = new SpiceManager(OfficesSpiceService.class);
        spiceManager.start(getActivity());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        spiceManager.shouldStop();
    }

    @Override
    public void startDownloading(String url, int newTimestamp) {
        // This fragment is passed in as the DownloadAware listener, so the task's progress and
        // result come back through the on-load callbacks below.
        downloadDbTask = new DownloadDbTask(getActivity(), this, url, newTimestamp, "pocztapp.db");
        downloadDbTask.execute();
    }

    @Override
    public void cancelDownloading() {
        if(downloadDbTask != null) {
            downloadDbTask.cancel(true);
        }
        // crouton is assigned only in newDbReceiver. This hides the crouton that the broadcast
        // opened.
        Crouton.hide(crouton);
    }

    @Override
    public void onLoadProgress(float progress) {
        croutonView.updateProgress(progress);
    }

    @Override
    public void onLoadSuccess() {
        if(getActivity() == null) {
            return;
        }
        Crouton.hide(crouton);
        Toast.makeText(getActivity(), R.string.database_updated, Toast.LENGTH_SHORT).show();
        // Forces a full redraw, because rows from the new database may differ from the markers
        // already drawn. It does nothing while currentPosition is still null.
        reloadMarkers();
    }

    @Override
    public void onLoadError() {
        if(getActivity() == null) {
            return;
        }
        // Changes the view's state and leaves the crouton on screen, unlike success and cancel,
        // which hide it.
        croutonView.setState(125);
    }

    @Override
    public void onLoadCancelled() {
        if(getActivity() == null) {
            return;
        }
        Crouton.hide(crouton);
        Toast.makeText(getActivity(), R.string.database_update_cancel, Toast.LENGTH_SHORT).show();
    }

    private OnMapReadyCallback mapReady = new OnMapReadyCallback() {

        @Override
        public void onMapReady(GoogleMap googleMap) {
            map = googleMap;
            // With no map the screen cannot work, so the user gets a toast and the activity is
            // closed.
            if (map == null) {
                Toast.makeText(getActivity(), R.string.no_maps, Toast.LENGTH_SHORT).show();
                getActivity().finish();
                return;
            }

            requestLocationPermission();

            // Debounce: every move cancels the pending reload and posts a new one. While the
            // camera keeps moving within 500 ms no reload runs, and one reload follows after it
            // stops.
            map.setOnCameraMoveListener(() -> {
                handler.removeCallbacks(reloadMarkersRunnable);
                currentPosition = map.getCameraPosition();
                handler.postDelayed(reloadMarkersRunnable, 500);
            });

            map.setOnInfoWindowClickListener(marker -> {
                OfficeMarkerInfo markerInfo = currentMarkers.get(marker);
                // Info type 2 marks a group row. Offices open the details pane. Groups and unknown
                // markers zoom in instead.
                if (markerInfo != null && markerInfo.type != 2) {
                    ((ActivityOffices) getActivity()).showDetailsFragment(markerInfo.id);
                } else {
                    if (marker.isCluster()) {
                        float zoom = map.getCameraPosition().zoom;
                        // Library clusters zoom one step at a time from 15 or more, and jump to 15
                        // from lower zooms. For example, 15.5 goes to 16.5 and 9 goes to 15.
                        if (zoom >= 15) {
                            map.animateCamera(CameraUpdateFactory.zoomTo(zoom + 1));
                        } else {
                            map.animateCamera(CameraUpdateFactory.zoomTo(15));
                        }
                    } else {
                        // For a group marker, zoom 12 falls in CLUSTERING_LEVEL_OFFICE, so the
                        // reload after the move shows single offices.
                        map.animateCamera(CameraUpdateFactory.zoomTo(12));
                    }
                }

            });
            map.setInfoWindowAdapter(new OfficeInfoWindowAdapter(getActivity(), currentMarkers));

            // Returning true consumes the click, so the map's default centring is skipped and the
            // info window is opened by hand at the start.
            map.setOnMarkerClickListener(marker -> {
                marker.showInfoWindow();
                OfficeMarkerInfo markerInfo = currentMarkers.get(marker);
                if (markerInfo != null && markerInfo.type != 2) {
                    LatLng offsetLatLng;

                    if (!CommonUtils.isTablet(getActivity())) {
                        map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                    } else {
                        // On tablets the details pane takes part of the screen, so the camera
                        // targets a shifted point. This keeps the marker out from under the pane.
                        offsetLatLng = getOffsetedMapCenter(map, marker);
                        map.animateCamera(CameraUpdateFactory.newLatLng(offsetLatLng));
                        ((ActivityOffices) getActivity()).showDetailsFragment(currentMarkers.get(marker).id);
                    }
                } else {
                    if (CommonUtils.isTablet(getActivity())) {
                        // For group markers on tablets, the fragment back stack is popped before
                        // centring on the group.
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                    map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                }
                return true;
            });
            // A requested office opens at zoom 16, and otherwise the start location opens at zoom
            // 13. Both are at or above 11, so the first load uses CLUSTERING_LEVEL_OFFICE.
            CameraPosition position = new CameraPosition.Builder()
                    .target(officeToShow == null ? getInitLocation() : officeToShow).zoom(officeToShow == null ? 13 : 16)
                    .tilt(10).build(); // Creates a CameraPosition from the builder
            map.moveCamera(CameraUpdateFactory.newCameraPosition(position));

            currentPosition = position;
            // The forced reload clears the map and starts the markers loader for the first time,
            // because currentPosition is now set.
            reloadMarkers();
        }

    };

    private void requestLocationPermission() {
        RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions
                .request(Manifest.permission.ACCESS_FINE_LOCATION)
                .subscribe(granted -> {
                    // Granting turns on the my-location layer and moves toward the user. Denying
                    // only shows a rationale toast, and the map stays at its start position.
                    if (granted) { // Access is granted
                        map.setMyLocationEnabled(true);
                        centerMapToUserLocation();
                    } else {
                        Toast.makeText(getActivity(), getActivity().getString(R.string.office_location_permission_rationale), Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void centerMapToUserLocation() {
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // getBestProvider is called with enabledOnly false, so it may name a disabled provider.
        // The location check below then leaves the camera where it is.
        String provider = locationManager.getBestProvider(new Criteria(), false);
        Location location = locationManager.getLastKnownLocation(provider);
        if (location != null) {
            // Two animations are started in a row, first to zoom 13 and then to zoom 17 at the
            // same point.
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 13));
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(location.getLatitude(), location.getLongitude()))      // Sets the center of the map to current location
                    .zoom(17)                   // Sets the zoom
                    .build();                   // Creates a CameraPosition from the builder
            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    private void initMap() {
        getExtendedMapAsync(mapReady);
    }

    private LatLng getInitLocation() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        LatLng position = Globals.POLAND_CENTER;
        // With no saved latitude, the enabled providers are walked from last to first and the
        // first non-null last-known fix wins. With no fix at all, POLAND_CENTER stays.
        if (!sp.contains("prefs_last_lat")) { // take current location
            Log.i(TAG, "from location");
            LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = lm.getProviders(true);

            for (int i = providers.size() - 1; i >= 0; i--) {
                Location loc = lm.getLastKnownLocation(providers.get(i));
                if (loc != null) {
                    position = new LatLng(loc.getLatitude(), loc.getLongitude());
                    break;
                }
            }
        }
        else {
            // Both stored coordinates are read through Utils.getDouble, each with the matching
            // POLAND_CENTER part as its default.
            position = new LatLng(Utils.getDouble(sp, "prefs_last_lat", Globals.POLAND_CENTER.latitude),
                    Utils.getDouble(sp, "prefs_last_lng", Globals.POLAND_CENTER.longitude));
            Log.i(TAG, "from prefs");
        }

        return position;
    }

    private LatLng getOffsetedMapCenter(GoogleMap map, Marker marker) {
        // Works in screen pixels. The marker's point moves right by half the pane width, or up by
        // half the pane height when the width is 0. That point becomes the new centre, so the
        // marker ends up half a pane away from the screen centre. For example, with a 600 px width
        // the marker sits 300 px left of centre.
        Point markerPoint = map.getProjection().toScreenLocation(marker.getPosition());
        if (detailsFragmentWidth > 0) {
            markerPoint.offset(detailsFragmentWidth / 2, 0);
        } else {
            markerPoint.offset(0, -detailsFragmentHeight / 2);
        }
        return map.getProjection().fromScreenLocation(markerPoint);
    }

    /**
     * Public entry that always forces a clear and redraw. It is used after a download succeeds and
     * by the map-ready callback.
     */
    public void reloadMarkers() {
        reloadMarkers(currentPosition, true);
    }

    private void reloadMarkers(CameraPosition position) {
        reloadMarkers(position, false);
    }

    /**
     * Markers are cleared only when the zoom band changes or a reload is forced. Otherwise the old
     * markers stay, and drawMarkers adds only the rows it has not drawn yet.
     */
    private void reloadMarkers(CameraPosition position, boolean forceReload) {
        if (position == null) {
            return;
        }
        if ((currentClusteringLevel != getClusteringLevelFromZoom(position.zoom)) || forceReload) {
            currentClusteringLevel = getClusteringLevelFromZoom(position.zoom);
            map.clear();
            currentMarkers.clear();
        }

        Log.i(TAG, "currentClusteringLevel:" + currentClusteringLevel);

        // getLoaderManager needs the fragment to be attached. The markers loader is created on
        // first use and restarted after that, so it queries with the current camera.
        if (getActivity() != null) {
            if (getLoaderManager().getLoader(LOADER_ID_MARKERS) == null) {
                getLoaderManager().initLoader(LOADER_ID_MARKERS, null, this);
            } else {
                getLoaderManager().restartLoader(LOADER_ID_MARKERS, null, this);
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == LOADER_ID_MARKERS) {
            // The query is built from the map's live camera and visible region, not from args, so
            // the markers loader can only be created once map is set.
            CameraPosition cp = map.getCameraPosition();
            return getMarkersLoader(cp.target.latitude, cp.target.longitude, cp.zoom);
        } else {
            // Every other id gets the rows with sent_status above 0, with only the rating, status
            // and office id columns.
            return new CursorLoader(getActivity(), Uri.parse(OfficesProvider.CONTENT_URI + "/111"), new String[]{"wystawiona_ocena", "sent_status", "office_id"}, "sent_status>0", null, null);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (data == null) {
            Toast.makeText(getActivity(), R.string.database_error, Toast.LENGTH_LONG).show();
            return;
        }
        // An empty result returns early, so the markers already on the map stay in place. This
        // also means an empty ratings cursor sends nothing.
        if (data.getCount() == 0) {
            return;
        }
        if (loader.getId() == LOADER_ID_MARKERS) {
            // Points the markers cursor at a second provider URI for change notifications, so the
            // loader also reloads when data behind that URI changes.
            data.setNotificationUri(getActivity().getContentResolver(), Uri.parse(OfficesProvider.CONTENT_URI + "/102"));
            drawMarkers(data);
        } else if (loader.getId() == LOADER_RATINGS) {
            sendRemainingRatings(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    private CursorLoader getMarkersLoader(double latitude, double longitude,
                                          float zoom) {
        Log.i(TAG, zoom + " zoom");
        double[] visibleBounds = getVisibleBounds(map.getProjection().getVisibleRegion());

        // The order follows getVisibleBounds: [minimum longitude, minimum latitude, maximum
        // longitude, maximum latitude]. The table column x holds longitude and y holds latitude.
        double minLongitude = visibleBounds[0], maxLongitude = visibleBounds[2], minLatitude = visibleBounds[1], maxLatitude = visibleBounds[3];
        // Each zoom band queries its own provider URI and table prefix. For example, zoom 9.5
        // gives CLUSTERING_LEVEL_GMINA, which reads URI /105 filtered on gmina.x and gmina.y. The
        // comparisons are strict, so rows exactly on the edge are left out. The same filter clause
        // is added in every band.
        switch (getClusteringLevelFromZoom(zoom)) {
            case CLUSTERING_LEVEL_OFFICE:
                return new CursorLoader(getActivity(), Uri.parse(OfficesProvider.CONTENT_URI + "/101"),
                        new String[]{}, "x>" + minLongitude + " AND x<" + maxLongitude
                        + " AND y>" + minLatitude + " AND y<" + maxLatitude
                        + getFiltersWhereClause(), null, null);
            case CLUSTERING_LEVEL_CITY:
                return new CursorLoader(getActivity(), Uri.parse(OfficesProvider.CONTENT_URI + "/104"),
                        new String[]{}, "miasto.x>" + minLongitude + " AND miasto.x<" + maxLongitude
                        + " AND miasto.y>" + minLatitude + " AND miasto.y<" + maxLatitude
                        + getFiltersWhereClause(), null, null);
            case CLUSTERING_LEVEL_GMINA:
                return new CursorLoader(getActivity(), Uri.parse(OfficesProvider.CONTENT_URI + "/105"),
                        new String[]{}, "gmina.x>" + minLongitude + " AND gmina.x<" + maxLongitude
                        + " AND gmina.y>" + minLatitude + " AND gmina.y<" + maxLatitude
                        + getFiltersWhereClause(), null, null);
            case CLUSTERING_LEVEL_POWIAT:
                return new CursorLoader(getActivity(), Uri.parse(OfficesProvider.CONTENT_URI + "/106"),
                        new String[]{}, "powiat.x>" + minLongitude + " AND powiat.x<" + maxLongitude
                        + " AND powiat.y>" + minLatitude + " AND powiat.y<" + maxLatitude
                        + getFiltersWhereClause(), null, null);
            case CLUSTERING_LEVEL_WOJEWODZTWO:
                return new CursorLoader(getActivity(), Uri.parse(OfficesProvider.CONTENT_URI + "/107"),
                        new String[]{}, "wojewodztwo.x>" + minLongitude + " AND wojewodztwo.x<" + maxLongitude
                        + " AND wojewodztwo.y>" + minLatitude + " AND wojewodztwo.y<" + maxLatitude
                        + getFiltersWhereClause(), null, null);
            default:
                return null;
        }
    }

    private double[] getVisibleBounds(VisibleRegion region) {
        // Takes the minimum and maximum over all four corners. With a tilted camera the visible
        // area is not a rectangle, and this covers it with its bounding box.
        double[] minAndMaxLat = {Utils.getLowestValue(region.farLeft.longitude, region.farRight.longitude, region.nearLeft.longitude, region.nearRight.longitude),
                Utils.getLowestValue(region.farLeft.latitude, region.farRight.latitude, region.nearLeft.latitude, region.nearRight.latitude),
                Utils.getHighestValue(region.farLeft.longitude, region.farRight.longitude, region.nearLeft.longitude, region.nearRight.longitude),
                Utils.getHighestValue(region.farLeft.latitude, region.farRight.latitude, region.nearLeft.latitude, region.nearRight.latitude)};
        return minAndMaxLat;
    }

    private String getFiltersWhereClause() {
        String clause = "";
        // The flags live in the activity, so the caller needs ActivityOffices as host. No map
        // means no extra conditions. Each true flag adds one "AND column=1" term to the query.
        HashMap<String, Boolean> h = ((ActivityOffices) getActivity()).filters;
        if (h != null) {
            if (h.get("filter_open")) {
                clause += " AND open=1";
            }
            if (h.get("filter_cyvarix")) {
                clause += " AND cyvarix=1";
            }
            if (h.get("filter_atm")) {
                clause += " AND bankomat=1";
            }
            if (h.get("filter_collect")) {
                clause += " AND odbiorwpunkcie=1";
            }
            if (h.get("filter_chargephone")) {
                clause += " AND doladowanie_tel_kom=1";
            }
            if (h.get("filter_pobox")) {
                clause += " AND skrytki=1";
            }
            if (h.get("filter_handicapped")) {
                clause += " AND niepelnosprawni=1";
            }
            if (h.get("filter_pocztex")) {
                clause += " AND pocztex=1";
            }
            if (h.get("filter_ecommerce")) {
                clause += " AND ecommerce=1";
            }
            if (h.get("filter_tez")) {
                clause += " AND tez=1";
            }
        }
        return clause;
    }

    private void drawMarkers(Cursor data) {
        data.moveToFirst();

        long start = System.nanoTime();
        int count = data.getCount();
        // A cursor without an up_count column holds single offices. These go through library
        // clustering, with a pin sized by the number of markers in each cluster. A cursor with
        // up_count is already grouped by the query, so library clustering is turned off.
        if (data.getColumnIndex("up_count") == -1) {
            ClusterOptionsProvider provider = new ClusterOptionsProvider() {
                // One ClusterOptions object is reused, and its icon is replaced on every call, so
                // each cluster gets the pin for its own size.
                private final ClusterOptions blackClusterOptions = new ClusterOptions().anchor(0.5f, 0.5f);

                @Override
                public ClusterOptions getClusterOptions(List<Marker> markerList) {
                    blackClusterOptions
                            .icon(BitmapDescriptorFactory.fromBitmap(pinFactory.getPin(markerList.size())));
                    return blackClusterOptions;

                }
            };
            ClusteringSettings settings = new ClusteringSettings();
            settings.clusterSize(110);
            settings.clusterOptionsProvider(provider);
            // clustering is only switched on while no info window is open
            if (map.getMarkerShowingInfoWindow() == null) {
                map.setClustering(settings);
            }
        } else {
            map.setClustering(null);
        }
        // The marker with an open info window is read before the loop, so it can be found again
        // when its row comes back.
        Marker markerWithInfoWindow = map.getMarkerShowingInfoWindow();
        while (!data.isAfterLast()) {
            if (data.getColumnIndex("up_count") == -1) {
                OfficeMarkerInfo markerInfo = new OfficeMarkerInfo(1, data.getInt(data.getColumnIndex("id")));
                // Rows already drawn are skipped, with OfficeMarkerInfo's equality deciding what
                // counts as already drawn. This is what lets a reload without a clear add only the
                // new area's markers.
                if (!currentMarkers.containsValue(markerInfo)) {
                    Marker markerToPut = map.addMarker(new MarkerOptions()
                            .position(new LatLng(data.getDouble(data.getColumnIndex("y")), data.getDouble(data.getColumnIndex("x"))))
                            .icon(determinePinImage(data.getInt(data.getColumnIndex("open")), data.getString(data.getColumnIndex("typ"))))
                            .title(data.getString(data.getColumnIndex("nazwa"))));
                    markerInfo.avgRank = data.getFloat(data.getColumnIndex("ocena"));
                    markerInfo.ratings = data.getInt(data.getColumnIndex("liczba_ocen"));
                    currentMarkers.put(markerToPut, markerInfo);

                    // Exact coordinate equality picks out the office requested through showOffice.
                    // Once it is drawn, both request fields are cleared so the match happens only
                    // once.
                    if (officeToShow != null && getActivity() != null && data.getDouble(data.getColumnIndex("y")) == officeToShow.latitude
                            && data.getDouble(data.getColumnIndex("x")) == officeToShow.longitude) {
                        LatLng offsetLatLng;
                        if (CommonUtils.isTablet(getActivity())) {
                            offsetLatLng = getOffsetedMapCenter(map, markerToPut);
                            map.animateCamera(CameraUpdateFactory.newLatLng(offsetLatLng));
                        }
                        markerToPut.showInfoWindow();
                        officeToShow = null;
                        titleToFind = null;
                    }

                } else {
                    // If the row belongs to the marker whose info window is open, the fresh rating
                    // and count replace its info. The window is then hidden and shown again so the
                    // adapter draws the new values.
                    if (map.getMarkerShowingInfoWindow() != null && currentMarkers.get(markerWithInfoWindow) != null && currentMarkers.get(markerWithInfoWindow).id == markerInfo.id) {
                        markerInfo.avgRank = data.getFloat(data.getColumnIndex("ocena"));
                        markerInfo.ratings = data.getInt(data.getColumnIndex("liczba_ocen"));
                        currentMarkers.put(markerWithInfoWindow, markerInfo);
                        markerWithInfoWindow.hideInfoWindow();
                        markerWithInfoWindow.showInfoWindow();
                    }
                }
            } else {
                int count_ = data.getInt(data.getColumnIndex("up_count"));
                // An up_count above 1 draws one group marker at the group's coordinates, with a
                // count pin. A count of 1 or less is drawn like a single office from the row's own
                // columns. At CLUSTERING_LEVEL_POWIAT the group name is shown in upper case.
                if (count_ > 1) {
                    OfficeMarkerInfo markerInfo = new OfficeMarkerInfo(2, data.getInt(data.getColumnIndex("group_id")));
                    if (!currentMarkers.containsValue(markerInfo)) {
                        Marker markerToPut = map.addMarker(new MarkerOptions()
                                .position(new LatLng(data.getDouble(data.getColumnIndex("group_lat")), data.getDouble(data.getColumnIndex("group_lng"))))
                                .icon(BitmapDescriptorFactory.fromBitmap(pinFactory.getPin(count_)))
                                .title(currentClusteringLevel == CLUSTERING_LEVEL_POWIAT ? data.getString(data.getColumnIndex("group_name")).toUpperCase() : data.getString(data.getColumnIndex("group_name"))));
                        currentMarkers.put(markerToPut, markerInfo);
                    }
                } else {
                    OfficeMarkerInfo markerInfo = new OfficeMarkerInfo(1, data.getInt(data.getColumnIndex("id")));
                    if (!currentMarkers.containsValue(markerInfo)) {
                        Marker markerToPut = map.addMarker(new MarkerOptions()
                                .position(new LatLng(data.getDouble(data.getColumnIndex("y")), data.getDouble(data.getColumnIndex("x"))))
                                .icon(determinePinImage(data.getInt(data.getColumnIndex("open")), data.getString(data.getColumnIndex("typ"))))
                                .title(data.getString(data.getColumnIndex("nazwa"))));
                        markerInfo.avgRank = data.getFloat(data.getColumnIndex("ocena"));
                        markerInfo.ratings = data.getInt(data.getColumnIndex("liczba_ocen"));
                        currentMarkers.put(markerToPut, markerInfo);
                    } else {
                        if (map.getMarkerShowingInfoWindow() != null && currentMarkers.get(markerWithInfoWindow) != null && currentMarkers.get(markerWithInfoWindow).id == markerInfo.id) {
                            markerInfo.avgRank = data.getFloat(data.getColumnIndex("ocena"));
                            markerInfo.ratings = data.getInt(data.getColumnIndex("liczba_ocen"));
                            currentMarkers.put(markerWithInfoWindow, markerInfo);
                            markerWithInfoWindow.hideInfoWindow();
                            markerWithInfoWindow.showInfoWindow();
                        }
                    }
                }
            }
            data.moveToNext();
        }
        long end = System.nanoTime() - start;
        Log.i(TAG, "Time adding " + count + " markers: " + end/1000000000F);
        Log.i(TAG, "Current markers: " + currentMarkers.size());

        if (!currentMarkers.isEmpty()) {
            // Fallback when the exact coordinate match found nothing. It takes the first marker
            // within 100 m of officeToShow, or the first whose title is contained in titleToFind.
            // HashMap order is not defined, so when several match, any one of them may win. Only
            // titleToFind is cleared here, and officeToShow stays set.
            if (titleToFind != null && officeToShow != null) {
                Set<Map.Entry<Marker, OfficeMarkerInfo>> mapEntrySet = currentMarkers.entrySet();
                for (Map.Entry<Marker, OfficeMarkerInfo> entry : mapEntrySet) {
                    Marker marker = entry.getKey();
                    if(isMarkerInRadius(marker)) {
                        Log.i("distance", "Marker in radius");
                        marker.showInfoWindow();
                        break;
                    }
                    if (titleToFind.contains(entry.getKey().getTitle())) {
                        Log.i("distance", "Marker contains title");
                        marker.showInfoWindow();
                        break;
                    }
                }

                titleToFind = null;
                return;
            }
        }
    }


    private boolean isMarkerInRadius(Marker marker) {
        if (officeToShow != null) {
            // Location.distanceBetween puts the distance in metres in dist[0] and the initial
            // bearing in dist[1]. The CircleOptions only holds the 100 m radius that the distance
            // is compared with.
            float[] dist = new float[2];
            LatLng markerLatLng = marker.getPosition();
            CircleOptions options = new CircleOptions();
            options.center(officeToShow);
            options.radius(100);
            Location.distanceBetween(officeToShow.latitude, officeToShow.longitude, markerLatLng.latitude, markerLatLng.longitude, dist);
            if (dist[0] < options.getRadius()) {
                Log.i("distance", "Odleglosc: " + dist[0]);
                Log.i("distance", "Odleglosc: " + dist[1]);
                return true;
            }
        }
        return false;
    }

    private BitmapDescriptor determinePinImage(int open, String typ) {
        // Open offices get the open pins and others the closed ones. A typ of "UP" picks the first
        // pin of each pair, and any other value picks the second.
        if (open == 1){
            if (typ.equals("UP"))
                return BitmapDescriptorFactory.fromResource(R.drawable.pin_open);
            else // ORLEN UP;
                return BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_orlen_open);
        } else {
            if (typ.equals("UP"))
                return BitmapDescriptorFactory.fromResource(R.drawable.pin_closed);
            else // ORLEN UP;
                return BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_orlen_closed);
        }
    }

    private void sendRemainingRatings(Cursor cursor) {
        Log.i("operacje_db", DatabaseUtils.dumpCursorToString(cursor));

        // Nothing is sent while offline or for an empty cursor. Each remaining row with a non-zero
        // status becomes one RatingRequest, carrying the rating, office id, status and device id.
        if (!CommonUtils.isOnline(getActivity()) || cursor == null || cursor.getCount() <= 0)
            return;
        int officeId, rating, status;

        while (cursor.moveToNext()) {
            status = cursor.getInt(cursor.getColumnIndex("sent_status"));

            if (status == 0)
                continue;

            officeId = cursor.getInt(cursor.getColumnIndex("office_id"));
            rating = cursor.getInt(cursor.getColumnIndex("wystawiona_ocena"));

            RatingRequest ratingRequest = new RatingRequest(new RatingRequestHolder(rating, officeId), status, CommonUtils.getDeviceId(getContext()));

            // Requests run through the SpiceManager started in onAttach, and each result goes to a
            // RatingResponseListener for the activity.
            spiceManager.execute(ratingRequest, new RatingResponseListener(getActivity()));
        }
    }

    private BroadcastReceiver newDbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (getActivity() == null) {
                return;
            }
            // Builds an endless crouton in the activity's crouton container. It is stored in the
            // crouton field so that cancelDownloading and the load callbacks can hide it later.
            crouton = Crouton.make(getActivity(), croutonView, (ViewGroup) getActivity().findViewById(R.id.crouton_container));
            // The download URI and timestamp come from the broadcast extras, and the timestamp
            // defaults to 0 when it is absent.
            croutonView.setDbData(intent.getStringExtra("extra_uri_pocztapp_db"), intent.getIntExtra("extra_timestamp_db", 0));
            crouton.setConfiguration(new Configuration.Builder().setDuration(Configuration.DURATION_INFINITE).build());
            crouton.show();
            crouton.setLifecycleCallback(new LifecycleCallback() {
                @Override
                public void onDisplayed() {

                }

                @Override
                public void onRemoved() {
                    // When the crouton is removed, the view is set back to another state.
                    croutonView.setState(123);
                }
            });
        }
    };

    public void applyFilters() {
        // The same steps as a forced reload: the map is cleared and the markers loader is
        // restarted. getFiltersWhereClause then reads the activity's current flags.
        map.clear();
        currentMarkers.clear();
        reloadMarkers(currentPosition);
    }

    /**
     * Only stores the request and does not move the camera. It is used by the next onMapReady for
     * the first camera position and by drawMarkers to find and open the office.
     */
    public void showOffice(double latitude, double longitude, String title) {
        officeToShow = new LatLng(latitude, longitude);
        titleToFind = title;
    }

    private int getClusteringLevelFromZoom(float zoom) {
        // Zoom bands: 11 and up is office, from 10 up to 11 is city, from 9 up to 10 is gmina,
        // from 8 up to 9 is powiat, and below 8 is wojewodztwo. For example, zoom 8.7 gives
        // CLUSTERING_LEVEL_POWIAT and zoom 11.0 gives CLUSTERING_LEVEL_OFFICE.
        if (zoom >= 11) {
            return CLUSTERING_LEVEL_OFFICE;
        } else if (zoom < 11 && zoom >= 10) {
            return CLUSTERING_LEVEL_CITY;
        } else if (zoom < 10 && zoom >= 9) {
            return CLUSTERING_LEVEL_GMINA;
        } else if (zoom < 9 && zoom >= 8) {
            return CLUSTERING_LEVEL_POWIAT;
        } else {
            return CLUSTERING_LEVEL_WOJEWODZTWO;
        }
    }
}
