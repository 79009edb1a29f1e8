/*
 * Supplies city suggestions for an autocomplete field by asking the code search API for names
 * matching the typed text. The filter's performFiltering runs on a background thread, pauses
 * briefly, then calls getCities. getCities builds a signed request with makeRequestUrl, reads the
 * JSON response and turns each entry into a two-line item. publishResults then swaps the inherited
 * items list and tells the view whether there is data to show.
 */
package pl.renririo.cyvarix.modules.codesearch;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.widget.Filter;
import android.widget.Filterable;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.renririo.cyvarix.utils.Utils;

public class CitiesAdapter extends TwoItemArrayAdapter implements Filterable {

  private final static String TAG = CitiesAdapter.class.getCanonicalName();

  public CitiesAdapter(Context cxt) {
    super(cxt);
  }

  @Override
  public Filter getFilter() {
    return new Filter() {
      @Override
      protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults results = new FilterResults();
        if (constraint != null) {
          // short pause before querying the server
          try {
            // The pause holds the worker thread before the network call; an interrupt is only
            // printed and the query still runs.
            Thread.sleep(500);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
          ArrayList<TwoItemEntry> cities = getCities(constraint.toString());
          // A null list means the request failed before any parsing, leaving values null and count
          // at zero.
          if (cities != null) {
            results.values = cities;
            results.count = cities.size();
          }
        }
        return results;
      }

      @Override
      protected void publishResults(CharSequence constraint, FilterResults results) {
        // The previous items stay when no list came back, but a zero count still invalidates the
        // view.
        if (results != null && results.values != null) {
          items = (ArrayList<TwoItemEntry>) results.values;
        }
        if (results != null && results.count > 0) {
          notifyDataSetChanged();
        } else {
          notifyDataSetInvalidated();
        }
      }};
  }

  protected ArrayList<TwoItemEntry> getCities(String name) {
    ArrayList<TwoItemEntry> results = null;
    try {
      // The query part already carries its own signature, so the base URL and query are joined
      // unchanged.
      URL url = new URL(CodesearchMetaData.API_URL + makeRequestUrl(name));
      HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
      urlConnection.connect();
      Log.i(TAG, urlConnection.getResponseCode() + "///" + CodesearchMetaData.API_URL + makeRequestUrl(name));
      String res = Utils.getStringFromInputStream(urlConnection.getInputStream());
      // The list is created only after the response is read, so an I/O failure returns null while
      // a JSON failure mid-loop returns the entries parsed so far.
      results = new ArrayList<TwoItemEntry>();
      JSONArray resJson = new JSONObject(res).getJSONArray("names");
      for (int i = 0; i < resJson.length(); i++) {
        JSONObject row = resJson.getJSONObject(i);
        // The id becomes the entry's key, miasto its first line, and gmina, powiat and wojewodztwo
        // joined by comma and space its second.
        results.add(new TwoItemEntry(row.getLong("id"),
            row.getString("miasto"),
            row.getString("gmina") + ", " +
            row.getString("powiat") + ", " +
            row.getString("wojewodztwo")));
      }
    } catch (IOException e) {
      e.printStackTrace();
    } catch (Resources.NotFoundException e) {
      e.printStackTrace();
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return results;
  }

  private String makeRequestUrl(String name) {
    String query = null;
    try {
      query = "completeName?partialName=" + URLEncoder.encode(name, "UTF-8") + "&type=city";
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      return null;
    }
    // The sign parameter is the MD5 of the API path prefix, the query so far and the salt; for the
    // name "Lo" the hashed text is "/kody/api/1/completeName?partialName=Lo&type=city" followed by
    // the salt.
    query += "&sign=" + Utils.md5("/kody/api/1/" + query + CodesearchMetaData.SALT);
    return query;
  }
}
