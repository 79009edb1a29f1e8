/*
 * Geocodes a search phrase off the main thread for a SearchView-style suggestion list, with the
 * result field as the only state shared between the loader's callbacks. onStartLoading either
 * hands back the cursor already held or starts loadInBackground. loadInBackground fetches the
 * geocoding JSON and turns each place into a cursor row. deliverResult stores every result, so a
 * restarted loader reuses it without another request.
 */
package pl.renririo.cyvarix.modules.offices;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import pl.renririo.cyvarix.utils.Utils;

/**
 * Looks an address up with the geocoding service and returns the places found as search
 * suggestions: columns _id, SUGGEST_COLUMN_TEXT_1 (the address), lat and lng. Null on a failed
 * lookup.
 */
public class AddressLoader extends AsyncTaskLoader<Cursor> {
    private static final String TAG = "AddressLoader";
    /**
     * The URL ends in "address=", so the encoded phrase is appended directly; the language and
     * components parameters keep results to Polish addresses.
     */
    public static final String GEOCODE_URL = "https://maps.googleapis.com/maps/api/geocode/json?language=pl&components=country:PL&address=";

    private final String phrase;
    /**
     * Also holds null after a failed lookup, which makes the next start load again.
     */
    private Cursor result;

    public AddressLoader(Context context, String phrase) {
        super(context);
        this.phrase = phrase;
    }

    @Override
    protected void onStartLoading() {
        // A null here means either never loaded or failed, and both cases go back to the network.
        if (result != null) {
            deliverResult(result);
        } else {
            forceLoad();
        }
    }

    @Override
    public Cursor loadInBackground() {
        HttpURLConnection connection = null;
        try {
            // URLEncoder uses form encoding, so "Nowa 5" is sent as "Nowa+5".
            connection = (HttpURLConnection) new URL(GEOCODE_URL + URLEncoder.encode(phrase, "UTF-8")).openConnection();
            // A timeout throws an IOException, so the loader delivers null after 5 s without a
            // connection or data.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            InputStream in = connection.getInputStream();
            JSONObject json = new JSONObject(Utils.getStringFromInputStream(in));
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", SearchManager.SUGGEST_COLUMN_TEXT_1, "lat", "lng"});
            // A missing "results" array gives null here; the loop then never runs and an empty
            // cursor is returned rather than null.
            JSONArray results = json.optJSONArray("results");
            for (int i = 0; results != null && i < results.length(); i++) {
                JSONObject place = results.getJSONObject(i);
                JSONObject location = place.getJSONObject("geometry").getJSONObject("location");
                // The _id column is just the result's position, 0, 1, 2 and so on. A place lacking
                // geometry, location or formatted_address throws JSONException, and the whole
                // lookup then returns null.
                cursor.addRow(new Object[]{i, place.getString("formatted_address"),
                        location.getDouble("lat"), location.getDouble("lng")});
            }
            return cursor;
        } catch (IOException | JSONException e) {
            Log.w(TAG, "address lookup failed", e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public void deliverResult(Cursor data) {
        result = data;
        // While the loader is stopped, the cursor is kept but not passed on; onStartLoading
        // delivers it later.
        if (isStarted()) {
            super.deliverResult(data);
        }
    }
}
