/*
 * A dialog for entering a place name, prefilled from an optional argument. Done passes the text to
 * the hosting ReverseActivity, and Cancel simply closes. The GPS button reads coordinates from a
 * GPSTracker and downloads a Google geocoding response on a background task. It then fills the
 * field with "locality, country" taken from the first result. On failure it disables the button
 * and shows an alert. onDestroy stops the tracker if one was created.
 */
package pl.dalmevia.mobile.neokartka.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import pl.dalmevia.mobile.neokartka.activities.ReverseActivity;
import pl.dalmevia.mobile.neokartka.gps.GPSTracker;
import pl.renririo.neokartka.R;

public class LocationFragment extends DialogFragment
{
	private static final String LOCATION_KEY = "location_key";

	private EditText locationEt;
	private ImageButton getFromGPSBtn;
	private GPSTracker tracker;
	private String lastLocation;

	/**
	 * A bundle is attached only for a non-null location, so onCreate must handle absent arguments.
	 */
	public static LocationFragment newInstance(String oldLocation)
	{
		LocationFragment dialogFragment = new LocationFragment();
		if (oldLocation != null)
		{
			Bundle bundle = new Bundle();
			bundle.putString(LOCATION_KEY, oldLocation);
			dialogFragment.setArguments(bundle);
		}
		return dialogFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (getArguments() != null)
			lastLocation = getArguments().getString(LOCATION_KEY);
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.dialog_localization, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		getFromGPSBtn = (ImageButton) view.findViewById(R.id.get_from_gps);
		getFromGPSBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				obtainCurrentLocation();
			}
		});

		locationEt = (EditText) view.findViewById(R.id.edit_text_input_singleline);
		// With no earlier location, the field shows a hint instead of text.
		if (TextUtils.isEmpty(lastLocation))
			locationEt.setHint(getString(R.string.heand_input));
		else
			locationEt.setText(lastLocation);

		Button cancelButton = (Button) view.findViewById(R.id.cancel_btn);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
		Button doneButton = (Button) view.findViewById(R.id.done_btn);
		doneButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((ReverseActivity) getActivity()).setLocation(locationEt.getText().toString());
				dismiss();
			}
		});
	}

	private void obtainCurrentLocation()
	{
		// A new tracker is created on each click. When location is unavailable, the tracker's
		// settings alert is shown instead.
		tracker = new GPSTracker(getActivity());
		if (tracker.canGetLocation())
		{
			// Coordinates are read on the calling thread and captured as finals for the background
			// task.
			final double latitude = tracker.getLatitude();
			final double longitude = tracker.getLongitude();
			new AsyncTask<Void, Void, String>()
			{
				@Override
				protected String doInBackground(Void... params)
				{
					String jsonString = downloadStringData("http://maps.googleapis.com/maps/api/geocode/json?sensor=true&language=pl&latlng=" + latitude + "," + longitude);
					try
					{
						// A null download makes this constructor throw, so every download or parse
						// failure ends in the catch below and yields null.
						JSONObject root = new JSONObject(jsonString);
						JSONArray results = root.getJSONArray("results");
						if (results.length() > 0)
						{
							String localizationToReturn = null;
							JSONObject firstResult = results.getJSONObject(0);
							JSONArray address_components = firstResult.getJSONArray("address_components");
							String locality = null;
							String country = null;
							// Only the first entry of each component's types array is compared. If
							// several components match, the last one wins. Example: components
							// typed locality "Gdańsk" and country "Polska" give "Gdańsk, Polska".
							for (int i = 0; i < address_components.length(); i++)
							{
								if (address_components.getJSONObject(i).getJSONArray("types").get(0).equals("locality"))
								{
									locality = address_components.getJSONObject(i).getString("long_name");
								}
								if (address_components.getJSONObject(i).getJSONArray("types").get(0).equals("country"))
								{
									country = address_components.getJSONObject(i).getString("long_name");
								}
							}
							// If either part is missing, the result is null, which sends
							// onPostExecute down the failure path.
							if (locality != null && country != null)
								localizationToReturn = locality + ", " + country;
							return localizationToReturn;
						}
						else
						{
							return null;
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						return null;
					}
				}

				@Override
				protected void onPostExecute(String location)
				{
					// A null result turns the GPS button off for the rest of this dialog's life
					// and shows the problem alert, unless the dialog has been closed.
					if (location != null)
					{
						// Replaces any typed text with the found location.
						locationEt.setText("");
						locationEt.append(location);
					}
					else if (isAdded())
					{
						getFromGPSBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_location_off_black_36dp));
						getFromGPSBtn.setEnabled(false);
						showGpsAlert();
					}
				}
			}.execute();
		}
		else
		{
			tracker.showSettingsAlert();
		}
	}

	/**
	 * Returns the whole response body with "\n" after each line, or null on any failure. A
	 * connection error leaves the stream null, so the read below fails and is logged.
	 */
	public static String downloadStringData(String path)
	{
		String result = null;

		URL url = null;
		InputStream stream = null;
		try
		{
			url = new URL(path);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			stream = urlConnection.getInputStream();

		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
		}

		try
		{
			// The reader is decoded as UTF-8 with an 8-char buffer.
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "utf-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null)
			{
				sb.append(line + "\n");
			}
			stream.close();
			result = sb.toString();
		}
		catch (Exception e)
		{
			Log.e("downloadStringData", "Error converting result " + e.toString());
		}
		finally
		{
			// closeQuietly accepts a null or already-closed stream, so it covers both the success
			// and failure paths.
			IOUtils.closeQuietly(stream);
		}
		return result;

	}

	/**
	 * Builds a warning dialog with a single button that only cancels it.
	 */
	public void showGpsAlert()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.warning_title));
		builder.setMessage(getString(R.string.gps_location_problem));
		builder.setNegativeButton(getString(R.string.b_ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});
		builder.show();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// A tracker exists only after the GPS button has been pressed.
		if (tracker != null)
			tracker.stopUsingGPS();
	}
}
