/*
 * Supplies city suggestions for a postal code typed into an autocomplete field. When the filter
 * sees exactly five characters after dashes are removed, it runs a blocking HTTP GET, parses the
 * JSON reply with Gson and pairs each city name with the code. publishResults swaps the result
 * list into this adapter and hands the same list to an optional CitySpinnerArrayAdapter. It then
 * asks an optional CitySpinner to restore its selection. Both listeners are plain fields set
 * through the two setters and may stay null.
 */
package com.futuremind.calculator.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.futuremind.calculator.R;
import com.futuremind.calculator.rest.models.CityWithCode;
import com.futuremind.calculator.rest.models.PlacesResponse;
import com.futuremind.calculator.ui.customs.views.CitySpinner;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class AutoCompleteCityAdapter extends BaseAdapter implements Filterable {

    private LayoutInflater mInflater;
    private ArrayList<CityWithCode> cities = new ArrayList<>();
    private Context context;
    /**
     * Receives every non-empty city list, and null when the code is cut to four characters or
     * fewer; while this is null no spinner list is updated.
     */
    private CitySpinnerArrayAdapter citySpinnerArrayAdapterWithListener;
    /**
     * Told after both lists are updated so it can reselect its stored position; while null that
     * step is skipped.
     */
    private CitySpinner spinnerWithAdapterPopulatedListener;

    public AutoCompleteCityAdapter(final Context context) {
        this.context = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return cities == null ? 0 : cities.size();
    }

    @Override
    public CityWithCode getItem(int position) {
        return cities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a new row on each call and shows only the city name; the postcode held in
        // CityWithCode is not displayed.
        TextView textView = (TextView) mInflater.inflate(R.layout.auto_complete_custom, null);
        CityWithCode city = getItem(position);
        textView.setText(city.getCity());
        return textView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Dashes are dropped before the length check, so "12-345" and "12345" both give
                // "12345" and start a lookup, while "1234" or "12-34" return empty results with
                // count 0.
                final String postCode = constraint.toString().replace("-", "");
                FilterResults filterResults = new FilterResults();
                if (postCode.length() == 5) {
                    PlacesResponse respo = null;
                    ArrayList<CityWithCode> cities = new ArrayList<>();

                    // Timeouts are in milliseconds: 4 s to connect and 5 s between reads; a
                    // timeout arrives as an IOException caught below, leaving respo null.
                    final HttpParams httpParameters = new BasicHttpParams();
                    HttpConnectionParams.setConnectionTimeout(httpParameters, 4000);
                    HttpConnectionParams.setSoTimeout(httpParameters, 5000);
                    final HttpClient httpclient = new DefaultHttpClient(httpParameters);
                    // The digits go straight into the query string, for example postcode=12345, on
                    // port 15002 of the host taken from Globals.
                    HttpGet httpget = new HttpGet(("http://" + com.futuremind.calculator.Globals.HOST + ":15002/mobipost.json.cennik/").concat("priceList/getPlaces?postcode=" + postCode));
                    try {
                        // Runs synchronously; Filter calls performFiltering on a worker thread, so
                        // the wait does not hold up the UI thread.
                        HttpResponse response = httpclient.execute(httpget);
                        HttpEntity resEntity = response.getEntity();// Get the Message
                        String jsonResponse = null;
                        if (resEntity != null) {
                            jsonResponse = convertStreamToString(resEntity.getContent());
                        }
                        Gson gson = new Gson();
                        // With no response entity there is no JSON, so respo stays null and the
                        // filter returns an empty list with count 0.
                        if (jsonResponse != null)
                            respo = gson.fromJson(jsonResponse, PlacesResponse.class);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (respo != null) {
                        // Every returned name gets the same code, so two names for 12345 give two
                        // CityWithCode entries that both carry 12345.
                        for (String city : respo.getCities()) {
                            cities.add(new CityWithCode(city, postCode));
                        }
                    }
                    // values is set only on this five-character path; for other lengths it stays
                    // unset and count stays 0, which publishResults treats as empty.
                    filterResults.values = cities;
                    filterResults.count = cities.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Empty results keep the previous cities and only invalidate; a code cut to four
                // characters or fewer also empties the spinner, here on the UI thread. Non-empty
                // results replace the list, and the same list instance is handed to the spinner adapter.
                if (results != null && results.count > 0) {
                    cities = (ArrayList<CityWithCode>) results.values;
                    if (citySpinnerArrayAdapterWithListener != null) {
                        citySpinnerArrayAdapterWithListener.setCitiesFromPostcode(cities);
                    }
                    if (spinnerWithAdapterPopulatedListener != null) {
                        spinnerWithAdapterPopulatedListener.adapterPopulated();
                    }
                    notifyDataSetChanged();
                } else {
                    if (constraint != null && constraint.toString().replace("-", "").length() <= 4) {
                        if (citySpinnerArrayAdapterWithListener != null)
                            citySpinnerArrayAdapterWithListener.setCitiesFromPostcode(null);
                    }
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    /**
     * Reads the body line by line, adding a newline after each line, and closes the stream in
     * finally; if a read fails, the text read so far is returned.
     */
    private String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Despite the name, the argument is the spinner adapter itself; its setCitiesFromPostcode
     * receives each new list from publishResults.
     */
    public void setCitySelectedListener(CitySpinnerArrayAdapter listener) {
        citySpinnerArrayAdapterWithListener = listener;
    }

    /**
     * The spinner passed here gets adapterPopulated after each non-empty lookup.
     */
    public void setArrayPopulatedListener(CitySpinner spinner) {
        spinnerWithAdapterPopulatedListener = spinner;
    }
}
