/*
 * Adds country selection to an AutoCompleteTextView and tracks the chosen Country. On construction
 * it starts filling the countries table from a bundled file on a background thread, starts a
 * network fetch of countries, and sets a CountryBaseAdapter for suggestions. The selected country
 * is set either by picking a suggestion or by an asynchronous lookup in setCountryWithId, and both
 * paths notify the listener. isValidCountrySelected then checks the typed text against that
 * country.
 */
package pl.cyvarix.common.views;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import com.google.gson.Gson;
import com.octo.android.robospice.SpiceManager;

import pl.cyvarix.common.R;
import pl.cyvarix.common.db.countries.Countries;
import pl.cyvarix.common.db.countries.CountriesProvider;
import pl.cyvarix.common.db.countries.Country;
import pl.cyvarix.common.db.countries.CountryBaseAdapter;
import pl.cyvarix.common.db.countries.GetCountriesRequest;
import pl.cyvarix.common.dbutils.NotifyingQueryHandler;
import pl.cyvarix.common.utils.CommonUtils;

public class CountryTextViewWrapper {

    private Context context;
    private AutoCompleteTextView textView;
    /**
     * Null until a suggestion is picked or the query in setCountryWithId completes.
     */
    private Country country;
    private CountrySelectedListener listener;

    public CountryTextViewWrapper(final Context context, final AutoCompleteTextView textView, SpiceManager contentManager) {
        this.context = context;
        this.textView = textView;
        loadCountriesOffline(context);
        loadCountriesOnline(context, contentManager);
        textView.setAdapter(new CountryBaseAdapter(context));
        textView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The adapter's items must be Country objects for this cast to work.
                country = (Country) adapterView.getItemAtPosition(i);
                if (listener != null) {
                    listener.onCountrySelected(country);
                }
            }
        });
    }

    public void setCountryWithId(String countryId) {
        // The query runs asynchronously. Its callback sets the country and the text and notifies
        // the listener, so getCountry returns the old value until the callback runs.
        NotifyingQueryHandler handler = new NotifyingQueryHandler(context, CountriesProvider.URI.QUERY_COUNTRIES, new NotifyingQueryHandler.SimpleQueryListener() {
            @Override
            public void onQueryComplete(int token, Object cookie, Cursor cursor) {
                super.onQueryComplete(token, cookie, cursor);
                // Only the first matching row is used. When there is no match or the cursor is
                // null, Country.getPoland() is used instead.
                if (cursor != null && cursor.moveToNext()) {
                    country = new Country();
                    country.countryName = cursor.getString(cursor.getColumnIndex("name"));
                    country.countryId = cursor.getString(cursor.getColumnIndex("country_id"));
                } else {
                    country = Country.getPoland();
                }
                if (cursor != null) {
                    // Closed once the needed fields have been copied out.
                    cursor.close();
                }
                textView.setText(country.countryName);
                if (listener != null) {
                    listener.onCountrySelected(country);
                }
            }
        });
        String selection = "country_id=?";
        String[] arg = new String[]{countryId};
        // The first argument is the query token handed back to onQueryComplete. No projection or
        // sort order is given.
        handler.startQuery(812,
                null,
                CountriesProvider.URI.QUERY_COUNTRIES,
                null,
                selection,
                arg,
                null);
    }

    public Country getCountry() {
        return country;
    }

    private void loadCountriesOnline(Context context, SpiceManager contentManager) {
        // No listener is passed, so the response is not handled here.
        contentManager.execute(new GetCountriesRequest(context), null);
    }

    private void loadCountriesOffline(Context context) {
        new CountriesAsyncReader(context).
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public boolean isValidCountrySelected() {
        // Requires a country to be set, since country.countryName is read. The comparison is
        // trimmed and case-insensitive, so " poland " matches "Poland". A mismatch sets an error
        // on the field.
        if (textView.getText().toString().trim().equalsIgnoreCase(country.countryName.trim())) {
            textView.setError(null);
            return true;
        } else {
            textView.setError(context.getString(R.string.error_choose_country));
            return false;
        }
    }

    public void setCountrySelectedListener(CountrySelectedListener listener) {
        this.listener = listener;
    }

    public static interface CountrySelectedListener {
        void onCountrySelected(Country country);
    }

    /**
     * Fills the countries table from a bundled JSON file when it looks empty. It runs off the main
     * thread because it reads a file and queries the content resolver.
     */
    public class CountriesAsyncReader extends AsyncTask<Void, Void, Void> {

        Context context;

        public CountriesAsyncReader(Context context) {
            this.context = context;
        }

        private void getCountriesOffline() {
            // Gson parses the file into Countries, which then writes its entries into the
            // database.
            String json = CommonUtils.readFromfile("countries_def_list.txt", context);
            Countries countries = new Gson().fromJson(json, Countries.class);
            countries.cacheCountriesInDb(context);
        }

        private boolean countriesAvailable() {
            // Counts the rows under a child path of the countries content URI. Only more than one
            // row counts as available, so a table holding a single row is filled again.
            Uri uri = CountriesProvider.CONTENT_URI.buildUpon().appendPath(String.valueOf(105)).build();
            Cursor cursor = context.getContentResolver().query(uri, new String[]{"_id"}, null, null, null);
            int count = cursor.getCount();
            cursor.close();
            return count > 1;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (!countriesAvailable()) getCountriesOffline();
            return null;
        }
    }
}
