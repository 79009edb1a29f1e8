/*
 * Looks up the device position once, when constructed, and then keeps it current through location
 * updates. Without the fine location permission it returns early, leaving no fix, no manager and
 * canGetLocation false. With it, the tracker registers itself for updates from each enabled
 * provider (GPS, then network) and starts from the newest last known fix. onLocationChanged later
 * overwrites that shared fix and sets the flag, and stopUsingGPS unregisters the listener.
 */
package pl.dalmevia.mobile.neokartka.gps;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import pl.renririo.neokartka.R;

/**
 * The device position from the GPS or network provider. Without the location permission it asks
 * for it (when started from an Activity) and reports that it cannot get a location; a later try
 * works once the user granted it.
 */
public class GPSTracker implements LocationListener {
	/**
	 * Passed to requestLocationUpdates as the minimum time between updates (60 * 1000 ms, one
	 * minute) and the minimum distance.
	 */
	private static final long MIN_TIME_MS = 60 * 1000;
	private static final float MIN_DISTANCE_M = 10;
	/**
	 * Request code for the permission dialog; this class never reads the answer.
	 */
	private static final int PERMISSION_REQUEST = 7001;

	private final Context context;
	private LocationManager locationManager;
	private Location location;
	private boolean canGetLocation = false;

	public GPSTracker(Context context) {
		this.context = context;
		getLocation();
	}

	private void getLocation() {
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			if (context instanceof Activity) {
				ActivityCompat.requestPermissions((Activity) context,
						new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST);
			}
			return;
		}
		try {
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
				if (locationManager.isProviderEnabled(provider)) {
					locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this);
					Location last = locationManager.getLastKnownLocation(provider);
					// Keeps the newer fix by time: a GPS fix at 1000 ms and a network fix at 2000
					// ms leave the network one.
					if (last != null && (location == null || last.getTime() > location.getTime())) {
						location = last;
					}
				}
			}
			// False when no enabled provider had a last known fix, even though updates may still
			// arrive later.
			canGetLocation = location != null;
		} catch (SecurityException e) {
			canGetLocation = false;
		}
	}

	public boolean canGetLocation() {
		return canGetLocation;
	}

	public double getLatitude() {
		// Returns 0 without a fix, which looks like a real coordinate, so check canGetLocation
		// first.
		return location != null ? location.getLatitude() : 0;
	}

	public double getLongitude() {
		return location != null ? location.getLongitude() : 0;
	}

	/** Offers the location settings, where the user can switch the location on. */
	public void showSettingsAlert() {
		new AlertDialog.Builder(context)
				.setTitle(R.string.gps_settings_title)
				.setMessage(R.string.gps_settings_message)
				.setPositiveButton(R.string.gps_settings_open, (dialog, which) ->
						context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
				.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel())
				.show();
	}

	public void stopUsingGPS() {
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Takes every update as it comes, with no time comparison, from whichever provider sent
		// it.
		this.location = location;
		canGetLocation = true;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
