/*
 * Shows mailboxes from a content provider as clustered markers, loading only those inside the
 * visible region once the camera is at zoom 12 or closer. Camera changes are debounced through a
 * Handler: each change cancels the pending runnable and reposts it 500 ms later, and the runnable
 * restarts the cursor loader. onLoadFinished then adds new markers and drops those outside the
 * view, keeping currentMarkers in step with the map. Below the threshold the map is cleared and a
 * toast asks the user to zoom in. A local broadcast about a newer database shows a persistent
 * crouton whose view drives DownloadDbTask, and filters from the host ActivityMailboxes become
 * extra SQL conditions.
 */
package pl.renririo.cyvarix.modules.mailboxes;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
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

import com.androidmapsextensions.ClusterOptions;
import com.androidmapsextensions.ClusterOptionsProvider;
import com.androidmapsextensions.ClusteringSettings;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.OnMapReadyCallback;
import com.androidmapsextensions.SupportMapFragment;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;
import com.tbruyelle.rxpermissions2.RxPermissions;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.LifecycleCallback;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import pl.dalmevia.mobile.neokartka.NeoKartkaApp;
import pl.renririo.cyvarix.R;
import pl.renririo.cyvarix.modules.master.FragmentStartNaviDialog;
import pl.renririo.cyvarix.modules.offices.DownloadDbTask;
import pl.renririo.cyvarix.modules.offices.ServiceCheckDatabaseUpdate;
import pl.renririo.cyvarix.ui.CroutonDownloadView;
import pl.renririo.cyvarix.utils.Globals;
import pl.renririo.cyvarix.utils.PinFactory;
import pl.renririo.cyvarix.utils.Utils;

/**
 * Implements DownloadAware so the crouton view and DownloadDbTask can report to it, and
 * LoaderCallbacks so marker queries run through the LoaderManager.
 */
@SuppressWarnings("WeakerAccess")
public class FragmentMailboxesMap extends SupportMapFragment implements
    DownloadDbTask.DownloadAware, LoaderManager.LoaderCallbacks<Cursor> {
  private static final String TAG = FragmentMailboxesMap.class.getName();

  /**
   * Minimum camera zoom for querying and drawing mailboxes; below it the camera listener clears
   * the map and reloadMarkers returns early.
   */
  protected static final float ZOOM_TRESHOLD = 12;
  /**
   * Id of the markers CursorLoader; reloadMarkers looks it up to choose between initLoader on
   * first use and restartLoader afterwards.
   */
  private static final int LOADER_ID_MARKERS = 124;

  /**
   * Created anew for each new-database broadcast; hidden on download success, cancellation or when
   * downloading is cancelled.
   */
  private Crouton crouton;
  private CroutonDownloadView croutonView;

  /**
   * Markers on the map, each mapped to its mailbox info; values compare by mailbox id only, so a
   * mailbox already drawn is not added twice. It must be cleared whenever map.clear() runs, or it
   * would keep markers that are no longer shown.
   */
  private HashMap<Marker, MailboxMarkerInfo> currentMarkers = new HashMap<>();
  /**
   * Last camera position at or above the zoom threshold, stored by the camera listener and read by
   * the delayed runnable, reloadMarkers() and applyFilters; while it is null reloadMarkers does
   * nothing.
   */
  private CameraPosition currentPosition;
  /**
   * Posts the debounced reload runnable; each camera change removes the pending one first.
   */
  private Handler handler = new Handler();

  /**
   * Draws cluster icons from the number of grouped markers.
   */
  private PinFactory pinFactory;

  /**
   * One toast is reused, so repeated zoom-outs show the same toast instead of stacking new ones;
   * it is cancelled when the user zooms back in.
   */
  Toast zoomInToast;

  /**
   * Set in onMapReady, so code that touches the map runs only after the map callback.
   */
  GoogleMap map;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Keeps the markers, the map reference and a running download task across configuration
    // changes.
    setRetainInstance(true);
    // The crouton view gets this fragment as its DownloadAware target for starting and cancelling
    // downloads.
    croutonView = new CroutonDownloadView(getActivity(), this);
    pinFactory = new PinFactory(getActivity());

    // Needs the host to be ActivityMailboxes with a non-null filters map; every key starts false
    // so getFiltersWhereClause can unbox each one.
    initFilters();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The map arrives asynchronously; listeners, start camera and clustering are set in mapReady.
    initMap();
    ////  Google analytics ////////////////////////////////////////////////////////////////////
    Tracker t = ((NeoKartkaApp) getActivity().getApplication()).getTracker();
    t.setScreenName("MailboxMap");
    t.send(new HitBuilders.ScreenViewBuilder().build());
    //// end Google analytics ///////////////////////////////////////////////////////////////

    Intent serviceCheckUpdates = new Intent(getActivity(), ServiceCheckDatabaseUpdate.class);
    serviceCheckUpdates.putExtra("database_type", 324);
    getActivity().startService(serviceCheckUpdates);
  }

  @Override
  public void onResume() {
    // Registered only while resumed, matching the unregister in onPause, so a broadcast that
    // arrives while paused is not handled.
    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
        newDbReceiver, new IntentFilter("action_new_db_available"));
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(newDbReceiver);
  }

  @Override
  public void startDownloading(String address, int bytes) {
    // Downloads into "skrzynki.db"; progress, success, error and cancellation come back through
    // this fragment's DownloadAware methods.
    downloadDbTask = new DownloadDbTask(getActivity(), this, address, bytes,
        "skrzynki.db");
    downloadDbTask.execute();
  }

  @Override
  public void cancelDownloading() {
    if (downloadDbTask != null) downloadDbTask.cancel(true);
    Crouton.hide(crouton);
  }

  @Override
  public void onLoadProgress(float f) {
    croutonView.updateProgress(f);
  }

  @Override
  public void onLoadSuccess() {
    // Download callbacks can arrive after the fragment has detached, when getActivity() is null;
    // UI work is skipped then.
    if (getActivity() == null) return;
    Crouton.hide(crouton);
    Toast.makeText(getActivity(), R.string.database_updated, Toast.LENGTH_SHORT).show();
    // Re-queries the last stored position so markers come from the new database.
    reloadMarkers();
  }

  @Override
  public void onLoadError() {
    if (getActivity() == null) return;
    croutonView.setState(125);
  }

  @Override
  public void onLoadCancelled() {
    if (getActivity() == null) return;
    Crouton.hide(crouton);
    Toast.makeText(getActivity(), R.string.database_update_cancel, Toast.LENGTH_SHORT).show();
  }

  private void requestLocationPermission() {
    // Asks for fine location; on grant enables the my-location layer and centers on the user,
    // otherwise shows the rationale toast. It is called from onMapReady because the callback uses
    // map.
    new RxPermissions(this)
        .request(Manifest.permission.ACCESS_FINE_LOCATION)
        .subscribe(granted -> {
          if (granted) {
            map.setMyLocationEnabled(true);
            centerToUserLocation();
          } else {
            Toast.makeText(getActivity(), getActivity().getString(R.string.office_location_permission_rationale), Toast.LENGTH_LONG).show();
          }
        });
  }

  private void centerToUserLocation() {
    LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
    // With enabledOnly false the chosen provider may be disabled; if it has no last known location
    // the camera stays where it is.
    String provider = lm.getBestProvider(new Criteria(), false);
    Location loc = lm.getLastKnownLocation(provider);
    if (loc != null) {
      map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(loc.getLatitude(), loc.getLongitude()), 13));
      CameraPosition cameraPosition = new CameraPosition.Builder()
          .target(new LatLng(loc.getLatitude(), loc.getLongitude()))
          .zoom(17)
          .build();
      map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }
  }

  private void initMap() {
    getExtendedMapAsync(mapReady);
  }

  /**
   * Runs once the map is available and sets up the camera, info window and marker listeners, the
   * start position and clustering; a null map ends the activity instead.
   */
  private OnMapReadyCallback mapReady = new OnMapReadyCallback() {
    @Override
    public void onMapReady(final GoogleMap googleMap) {

      // map może być nullem
      FragmentMailboxesMap.this.map = googleMap;
      if (map == null) {
        Toast.makeText(getActivity(), R.string.no_maps, Toast.LENGTH_SHORT).show();
        getActivity().finish();
        return;
      }
      requestLocationPermission();

      // Example: panning at zoom 14 fires many changes, but only the last one reloads, 500 ms
      // later; a change at zoom 11 cancels any pending reload and clears the map.
      map.setOnCameraChangeListener(cameraPosition -> {
        if (cameraPosition.zoom < ZOOM_TRESHOLD) {
          handler.removeCallbacks(myrunnable);
          zoomedOutTooMuch();
        } else {
          if (zoomInToast != null) zoomInToast.cancel();
          handler.removeCallbacks(myrunnable);

          currentPosition = cameraPosition;
          handler.postDelayed(myrunnable, 500);
        }
      });

      // Tapping a cluster's info window zooms in: below 15 it jumps to 15, at 15 or more it adds
      // one level (16.3 becomes 17.3). A single mailbox opens the navigation dialog with its
      // position and title.
      map.setOnInfoWindowClickListener((Marker marker) -> {
        if (marker.isCluster()) {
          float zoom = map.getCameraPosition().zoom;
          if (zoom >= 15) {
            map.animateCamera(
                CameraUpdateFactory.zoomTo(zoom + 1));
          } else {
            map.animateCamera(
                CameraUpdateFactory.zoomTo(15));
          }
        } else {
          LatLng loc = marker.getPosition();
          FragmentStartNaviDialog fsn = new FragmentStartNaviDialog();
          Bundle args = new Bundle();
          args.putDouble("latitude", loc.latitude);
          args.putDouble("longitude", loc.longitude);
          args.putString("street", marker.getTitle());
          fsn.setArguments(args);
          fsn.show(getFragmentManager(), "fragment_start_navi");
        }
      });
      // Only logs a screen view; returning false keeps the default handling, which centers the
      // marker and opens its info window.
      map.setOnMarkerClickListener((Marker marker) -> {
          //--- Google Analytics -----------------------------------------
          Tracker t = ((NeoKartkaApp) getActivity().getApplication()).getTracker();
          t.setScreenName(getString(R.string.fragment_postbox_details));
          t.send(new HitBuilders.ScreenViewBuilder().build());
          return false;
      });

      //--- Create info window ----------------------------------
      MailboxInfoWindowAdapter mwia = new MailboxInfoWindowAdapter(getActivity());
      map.setInfoWindowAdapter(mwia);

      //!!!!   Ustawienie pozycji startowej na mapie ///
      CameraPosition cs = new CameraPosition.Builder()
          .target(getInitLocation())
          .zoom(15)
          .tilt(10)
          .build();
      // The start zoom of 15 is above the threshold, so markers can load without the user zooming.
      map.moveCamera(CameraUpdateFactory.newCameraPosition(cs));

      ClusterOptionsProvider provider = new ClusterOptionsProvider() {
        // A single ClusterOptions is reused with a centered anchor; only its icon changes on each
        // call.
        private final ClusterOptions clusterOptions = new ClusterOptions().anchor(0.5f, 0.5f);
        @Override
        public ClusterOptions getClusterOptions(List<Marker> markers) {
          // A cluster of 7 markers gets the icon from pinFactory.getPin(7).
          clusterOptions.icon(BitmapDescriptorFactory.fromBitmap(pinFactory.getPin(markers.size())));
          return clusterOptions;
        }
      };
      ClusteringSettings clusteringSettings = new ClusteringSettings();
      clusteringSettings.clusterSize(150).clusterOptionsProvider(provider);
      map.setClustering(clusteringSettings);
    }
  };

  /**
   * Zwraca LatLng z którego ma się zacząć wyświetlanie mapy.
   * Ostatnie współrzędne z shared preferences, jeśli ich nie ma to
   * ostatnią znaną lokalizację, a jeśli i tej nie ma
   * to zwraca współrzędne centrum Polski.
   */
  private LatLng getInitLocation() {
    // Kept when there are no saved coordinates and no enabled provider has a last known location.
    LatLng ll = Globals.POLAND_CENTER;
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
    // Only the latitude key is checked; a missing longitude falls back to the default longitude.
    if (sp.contains("prefs_last_lat")) {
      ll = new LatLng(Utils.getDouble(sp, "prefs_last_lat", Globals.POLAND_CENTER.latitude),
          Utils.getDouble(sp, "prefs_last_lng", Globals.POLAND_CENTER.longitude));
    } else {
      LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
      List<String> providers = lm.getProviders(true);
      Location l = null;
      // Enabled providers are tried from last to first, and the first non-null location is used.
      for (int i=providers.size()-1; i>=0; i--) {
        l = lm.getLastKnownLocation(providers.get(i));
        if (l != null) {
          ll = new LatLng(l.getLatitude(), l.getLongitude());
          break;
        }
      }
    }
    return ll;
  }

  ////////////////////////////////////////////////////////////////////
  // Ładowanie markerów do aktualnej pozycji
  ////////////////////////////////////////////////////////////////////

  private Runnable myrunnable = new Runnable() {
    public void run() {
      // Reads currentPosition when it runs, so it uses the latest stored position rather than the
      // one from the change that posted it.
      reloadMarkers(currentPosition);
    }
  };

  /**
   * Wczytuje ponownie skrzynki do wyrysowania.
   */
  public void reloadMarkers() {
    // Public entry that re-queries at the last stored position, used after a database download.
    reloadMarkers(currentPosition, true);
  }

  private void reloadMarkers(CameraPosition cameraPosition) {
    reloadMarkers(cameraPosition, false);
  }

  private void reloadMarkers(CameraPosition cameraPosition, boolean load_all) {

    // Skips loading when no position has been stored or when the map's current zoom, not the zoom
    // of the given position, is below the threshold.
    if (cameraPosition == null) return;
    if (map.getCameraPosition().zoom < ZOOM_TRESHOLD) return;
    if (getActivity() != null) {
      // restartLoader drops the previous query so onCreateLoader runs again and builds a query for
      // the current visible region.
      CursorLoader cl = (CursorLoader) getLoaderManager().<Cursor>getLoader(LOADER_ID_MARKERS);
          if (cl == null) {
            getLoaderManager().initLoader(LOADER_ID_MARKERS, null, this);
          } else {
            getLoaderManager().restartLoader(LOADER_ID_MARKERS, null, this);
          }
    }
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // The query follows the map's current camera and visible region, not the stored position.
    CameraPosition cp = map.getCameraPosition();
    return getMarkersLoader(cp.target.latitude, cp.target.longitude, cp.zoom);
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    // An empty result returns before drawMarkers, so markers already outside the view are not
    // pruned either.
    if (data == null || data.getCount() == 0) return;
    drawMarkers(data);
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    // do nothing
  }

  /**
   * Selection uses strict bounds on both axes plus the filters. For a view of lon 21.0–21.1 and
   * lat 52.2–52.3 it reads "longitude>21.0 AND longitude<21.1 AND latitude>52.2 AND
   * latitude<52.3", then the filter clause. drawMarkers reads the projection columns by index 0–7.
   */
  private CursorLoader getMarkersLoader(double latitude, double longitude, float zoom) {
    // Returns [min longitude, min latitude, max longitude, max latitude].
    double[] vb = getVisibleBounds(map.getProjection().getVisibleRegion());
    double lon0 = vb[0];
    double lon1 = vb[2];
    double lat0 = vb[1];
    double lat1 = vb[3];

    // load from DB
    return new CursorLoader(getActivity(),
      Uri.parse(MailboxesProvider.CONTENT_URI + "/101"),
      new String[] {"id", "latitude", "longitude", "street", "emptying_time", "access_for_disabled", "location", "number"},
      "longitude>" + lon0 + " AND longitude<" + lon1 + " AND latitude>" + lat0 + " AND latitude<"
          + lat1 + getFiltersWhereClause(), null, null);
  }

  /**
   * Takes the min and max over all four corners, because a tilted or rotated view is not
   * axis-aligned; the box then covers the whole visible area.
   */
  private double[] getVisibleBounds(VisibleRegion region) {
    return new double[]{
      Utils.getLowestValue(region.farLeft.longitude, region.farRight.longitude,
          region.nearLeft.longitude, region.nearRight.longitude),
      Utils.getLowestValue(region.farLeft.latitude, region.farRight.latitude,
          region.nearLeft.latitude, region.nearRight.latitude),
      Utils.getHighestValue(region.farLeft.longitude, region.farRight.longitude,
          region.nearLeft.longitude, region.nearRight.longitude),
      Utils.getHighestValue(region.farLeft.latitude, region.farRight.latitude,
          region.nearLeft.latitude, region.nearRight.latitude)};
  }

  private void drawMarkers(Cursor data) {

    MailboxMarkerInfo markerInfo;
    data.moveToFirst();

    long nanoBefore = System.nanoTime();

    final String format_emptying = getString(R.string.mailboxes_emptying);
    while (!data.isAfterLast()) {
      // Indices follow the projection: 0 id, 3 street, 6 location, 4 emptying_time, 5
      // access_for_disabled. "15:30:00" keeps "15:30" inside the format string, while a value
      // shorter than five characters gives null and hides the emptying row.
      markerInfo = new MailboxMarkerInfo(data.getInt(0), data.getString(3),
          data.getInt(6), (data.getString(4).length() >= 5) ?
              String.format(format_emptying, data.getString(4).substring(0, 5)) : null,
          data.getInt(5) == 1);

      // containsValue scans every entry and compares ids, so a mailbox already drawn is skipped.
      if (!currentMarkers.containsValue(markerInfo)) {
        Marker m = map.addMarker(new MarkerOptions()
            .position(new LatLng(data.getDouble(1), data.getDouble(2)))
            .title(data.getString(3) + " " + data.getString(7))
            .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_mailbox)));
        // The info window adapter reads this data back to fill the window.
        m.setData(markerInfo);
        currentMarkers.put(m, markerInfo);
      }
      data.moveToNext();
    }

    // Usuwanie zbędnych markerów
    LatLngBounds mapBounds = map.getProjection().getVisibleRegion().latLngBounds;

    Iterator<Map.Entry<Marker, MailboxMarkerInfo>> iter = currentMarkers.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry<Marker, MailboxMarkerInfo> entry = iter.next();
      Marker marker = entry.getKey();
      if (!mapBounds.contains(marker.getPosition())) {
        marker.remove();
        iter.remove();
      }
    }

    // Elapsed time is logged in seconds (nanoseconds divided by 1e9).
    Log.i(TAG, "Time looping " + data.getCount() + " markers: " + (System.nanoTime()-nanoBefore)/1000000000f);
    Log.i(TAG, "Current markers: " + currentMarkers.size());
  }

  private void zoomedOutTooMuch() {
      // map.clear() removes every marker, so the cache is emptied too; otherwise drawMarkers would
      // treat those mailboxes as still drawn.
      map.clear();
      currentMarkers.clear();

      if (zoomInToast == null) zoomInToast = Toast.makeText(getActivity(),
          R.string.mailboxes_zoom_in, Toast.LENGTH_LONG);
      zoomInToast.show();
  }

  /**
   * On a new-database broadcast it shows an endless crouton in R.id.container and passes the
   * download URI and timestamp (0 if absent) to the crouton view. When the crouton is removed, the
   * view's state is set back.
   */
  private BroadcastReceiver newDbReceiver = new BroadcastReceiver() {
    public void onReceive(Context context, Intent intent) {
      if (getActivity() == null) return;

      crouton = Crouton.make(getActivity(), croutonView,
          (ViewGroup) getActivity().findViewById(R.id.container));
      croutonView.setDbData(intent.getStringExtra("extra_uri_pocztapp_db"),
          intent.getIntExtra("extra_timestamp_db", 0));
      crouton.setConfiguration(new Configuration.Builder().setDuration(Configuration.DURATION_INFINITE).build());

      crouton.show();
      crouton.setLifecycleCallback(new LifecycleCallback() {
        @Override public void onDisplayed() {}
        @Override public void onRemoved() {
          croutonView.setState(123);
        }
      });
    }

  };

  /**
   * Zwraca ciąg w stylu " AND access_for_disabled=1" i. t.d. Do dopisania do SQLite WHERE.
   */
  private String getFiltersWhereClause() {
    // Filters are read from the host on each query, and a null map gives an empty string. With
    // handicapped, inside and other set, the result is " AND access_for_disabled=1 AND ( 1==2 OR
    // location=1 OR location=3)", where the false "1==2" lets each OR term be appended the same
    // way.
    HashMap<String, Boolean> filters = ((ActivityMailboxes) getActivity()).filters;
    String ret = "";
    if (filters != null) {
      if (filters.get("filter_handicapped")) {
        ret += " AND access_for_disabled=1";
      }

      if (filters.get("filter_pos_inside") || filters.get("filter_pos_outside")
          || filters.get("filter_pos_other")) {
        ret += " AND ( 1==2";
        if (filters.get("filter_pos_inside")) {
          ret += " OR location=1";
        }

        if (filters.get("filter_pos_outside")) {
          ret += " OR location=2";
        }

        if (filters.get("filter_pos_other")) {
          ret += " OR location=3";
        }
        ret += ")";
      }
    }
    Log.i(TAG, ret);
    return ret;
  }

  private void initFilters() {
    HashMap<String, Boolean> filters = ((ActivityMailboxes) getActivity()).filters;
    filters.put("filter_handicapped", false);
    filters.put("filter_pos_inside", false);
    filters.put("filter_pos_outside", false);
    filters.put("filter_pos_other", false);
  }

  public void applyFilters() {
    // Clears the map and reloads so the new filter clause applies; the reload still does nothing
    // if no position is stored or the zoom is below the threshold.
    map.clear();
    currentMarkers.clear();
    reloadMarkers(currentPosition);
  }

  /**
   * Null until startDownloading runs; cancelDownloading cancels it when set.
   */
  DownloadDbTask downloadDbTask;
}
