/*
 * Runs a postal code search off the main thread and hands the results to the results fragment.
 * doInBackground takes city id, city name, street name and street number in that order and sends a
 * signed query. It then folds the returned rows into ResultItems: consecutive rows for the same
 * place share one header, and rows with the same code under the same header are merged so their
 * number ranges collect in one item. A non-empty result also writes a search history entry through
 * the content provider before onPostExecute passes the list to the fragment.
 */
package pl.renririo.cyvarix.modules.codesearch;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.renririo.cyvarix.R;
import pl.renririo.cyvarix.data.CyvarixProvider;
import pl.renririo.cyvarix.utils.Utils;

public class CodesearchTask extends AsyncTask<String, ArrayList<ResultItem>, ArrayList<ResultItem>> {

  private static final String TAG = CodesearchTask.class.getCanonicalName();

  private FragmentCodesearchResults fragment;
  private Context cxt;

  private String numberFromTo, numberFromToEnd, numberExact, allNumbers, streetSideEven,
                 streetSideOdd, streetSideBoth;

  public CodesearchTask(FragmentCodesearchResults fragmentCodesearchResults) {
    fragment = fragmentCodesearchResults;
    // The label formats are read once here on the calling thread, so the fragment must be attached
    // to an activity when the task is created.
    cxt = fragment.getActivity();
    numberFromTo = cxt.getString(R.string.codesearch_number_from_to);
    numberFromToEnd = cxt.getString(R.string.codesearch_number_from_to_end);
    numberExact = cxt.getString(R.string.codesearch_number_exact);
    allNumbers = cxt.getString(R.string.codesearch_all_numbers);
    streetSideEven = cxt.getString(R.string.codesearch_side_even);
    streetSideOdd = cxt.getString(R.string.codesearch_side_odd);
    streetSideBoth = cxt.getString(R.string.codesearch_side_both);
  }

  @Override
  protected ArrayList<ResultItem> doInBackground(String... params) {
    ArrayList<ResultItem> results = new ArrayList<ResultItem>();
    try {
      // Returns null rather than an empty list when either reference is missing.
      if (fragment == null || cxt == null) return null;
      // params needs four entries; a null city id switches the query to search by name, and a null
      // number leaves that parameter out.
      URL url = new URL(CodesearchMetaData.API_URL + prepareUrl(params[0], params[1], params[2], params[3]));
      HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
      urlConnection.connect();
      Log.i(TAG, urlConnection.getResponseCode() + "///");
      String res = Utils.getStringFromInputStream(urlConnection.getInputStream());
      Log.i(TAG, res);
      ArrayList<ResultItemHeader> headers = new ArrayList<ResultItemHeader>();
      JSONArray resJson = new JSONObject(res).getJSONArray("codes");
      // Each new header group takes the next id from 0 upward, which the results adapter uses as
      // its sticky header id.
      long lastHeaderId = 0;
      for (int i = 0; i < resJson.length(); i++) {
        JSONObject row = resJson.getJSONObject(i);
        ResultItemHeader newHeader = new ResultItemHeader(row.getString("ulica"),
                                                          row.getString("wojewodztwo"),
                                                          row.getString("gmina"),
                                                          row.getString("miejscowosc"));
        ResultItem resultItem = new ResultItem();

        resultItem.code = row.getString("kod");
        // Inserts a dash after the second character, so "00950" becomes "00-950"; the code must
        // have at least two characters.
        resultItem.code = new StringBuilder(resultItem.code).insert(2, "-").toString();

        // Only the last header is compared, so a place that reappears after other places gets a
        // second header with a new id.
        if (headers.size() == 0 || (headers.size() > 0 && !headers.get(headers.size() - 1).isSameCategory(newHeader))) {
          newHeader.id = lastHeaderId;
          headers.add(newHeader);
          lastHeaderId++;
        } else {
          newHeader = headers.get(headers.size() - 1);
        }
        resultItem.header = newHeader;

        // Linear scan over everything collected so far; an item with the same code and header
        // category takes the new row's numbers instead of a new item being added.
        boolean itemExists = false;
        for (int j = 0; j < results.size(); j++) {
          if (results.get(j).code.equals(resultItem.code) && results.get(j).header.isSameCategory(resultItem.header)) {
            resultItem = results.get(j);
            itemExists = true;
            break;
          }
        }
        if (!itemExists) results.add(resultItem);
        // Added after the item is chosen, so the numbers land on either the new or the existing
        // item.
        resultItem.streetNumbers.add(
            getStreetNumberFormatted(row.getString("numer_od"),
                                     row.getString("numer_do"),
                                     row.getInt("strona")));

      }
    } catch (IOException e) {
      e.printStackTrace();
    } catch (Resources.NotFoundException e) {
      e.printStackTrace();
    } catch (JSONException e) {
      e.printStackTrace();
    }
    // History is written whenever something was found, including partial results from a response
    // that failed to parse midway.
    if (results.size() > 0) {
      addSearchHistoryEntry(params[0], params[1], params[2], params[3]);
    }
    return results;
  }

  /**
   * Signs the query the same way as the city lookup: for city id 12, street "Polna" and number 5,
   * the hashed text is "/kody/api/1/searchCode?cityID=12&streetName=Polna&number=5" plus the salt.
   * An encoding failure returns null.
   */
  private String prepareUrl(String cityId, String cityName, String streetName, String streetNumber) {
    try {
      String query;
      if (cityId != null) {
        query = "searchCode?cityID=" + URLEncoder.encode(cityId, "UTF-8") + "&streetName=" + URLEncoder.encode(streetName, "UTF-8");
      } else {
        query = "searchCode?cityName=" + URLEncoder.encode(cityName, "UTF-8") + "&streetName=" + URLEncoder.encode(streetName, "UTF-8");
      }
      if (streetNumber != null) query += "&number=" + URLEncoder.encode(streetNumber, "UTF-8");
      query += "&sign=" + Utils.md5("/kody/api/1/" + query + CodesearchMetaData.SALT);
      return query;
    } catch (UnsupportedEncodingException e) {
      return null;
    }
  }

  private void addSearchHistoryEntry(String cityId, String cityName, String streetName, String streetNumber) {
    // Nulls become empty strings so that searches without an id or number match stored entries and
    // are stored the same way.
    if (streetNumber == null) streetNumber = "";
    if (cityId == null) cityId = "";
    // Looks for an identical entry first, matching all four fields.
    Cursor cursor = cxt.getContentResolver().query(
        Uri.parse(CyvarixProvider.CONTENT_URI + "/103"),
        new String[]{"*"},
        "city_id" + "=? AND " +
        "city_name" + "=? AND " +
        "street_name" + "=? " +
        " AND " + "street_number" + "=? ",
        new String[]{cityId, cityName, streetName, streetNumber}, null);
    ContentValues values = new ContentValues();
    // The timestamp is stored in whole seconds since the epoch.
    values.put("datetime", System.currentTimeMillis()/1000);
    values.put("city_id", cityId);
    values.put("city_name", cityName);
    values.put("street_name", streetName);
    values.put("street_number", streetNumber);
    // Only a new combination is stored, with a delete issued on its own URI without a selection
    // before each insert; a repeated search leaves the existing entry and its timestamp unchanged.
    if (cursor.getCount() == 0) {
      cxt.getContentResolver().delete(
          Uri.parse(CyvarixProvider.CONTENT_URI + "/403"),
          null, null);
      cxt.getContentResolver().insert(
          Uri.parse(CyvarixProvider.CONTENT_URI + "/203"),
          values);
    }
    cursor.close();
    // Observers of the query URI are notified even when nothing was inserted.
    cxt.getContentResolver().notifyChange(
        Uri.parse(CyvarixProvider.CONTENT_URI + "/103"), null);
  }

  /**
   * Builds one row's label. Both ends empty gives the all-numbers text and equal ends give the
   * exact-number text. Otherwise it gives a from-to range, or an open-ended one when the end is
   * "DK". Side 0, 1 or 2 then appends the both, odd or even text after a comma, and any other
   * value appends nothing; from "1", to "15", side 1 gives the from-to label followed by ", " and
   * the odd-side text.
   */
  private String getStreetNumberFormatted(String from, String to, int streetSide) {
    String result;
    if (from.isEmpty() && to.isEmpty()) result = allNumbers;
    else if (from.equals(to)) result = String.format(numberExact, from);
    else {
      if (to.equals("DK")) result = String.format(numberFromToEnd, from);
      else result = String.format(numberFromTo, from, to);
      switch (streetSide) {
        case 0:
          result += ", " + streetSideBoth;
          break;
        case 1:
          result += ", " + streetSideOdd;
          break;
        case 2:
          result += ", " + streetSideEven;
          break;
      }
    }
    return result;
  }

  @Override
  protected void onPostExecute(ArrayList<ResultItem> results) {
    // Runs on the main thread; the list may be null, empty or partial and is passed on as it is.
    if (fragment != null) fragment.setResults(results);
  }
}
