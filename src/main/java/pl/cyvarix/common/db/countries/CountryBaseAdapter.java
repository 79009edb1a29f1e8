/*
 * Backs a filterable drop-down list of countries. The Filter from getFilter queries
 * CountriesProvider for names containing the typed text and turns each cursor row into a Country.
 * publishResults then swaps that list in as the one getCount, getItem and getView read. Under the
 * Filter contract, performFiltering runs on a worker thread and publishResults on the UI thread,
 * so the list field is only ever replaced, never edited in place.
 */
package pl.cyvarix.common.db.countries;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggestions of the country fields: the countries of CountriesProvider whose name contains the
 * typed text.
 */
public class CountryBaseAdapter extends BaseAdapter implements Filterable {

    private final Context context;
    /**
     * Starts empty, so getCount is 0 until the first filtering has been published.
     */
    private List<Country> countries = new ArrayList<>();

    public CountryBaseAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return countries.size();
    }

    @Override
    public Country getItem(int position) {
        return countries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id refers to a different country after each new
        // filtering.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are. The inflated layout's root is a TextView, which
        // the cast below depends on.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
        }
        ((TextView) convertView).setText(getItem(position).countryName);
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<Country> found = new ArrayList<>();
                // A null constraint gives an empty list without querying. An empty string becomes
                // the pattern "%%" and matches every name.
                if (constraint != null) {
                    // The name column is requested first and the id second, which the getString(0)
                    // and getString(1) reads below depend on. The typed text is passed as a bound
                    // selection argument rather than spliced into the SQL.
                    Cursor cursor = context.getContentResolver().query(CountriesProvider.URI.QUERY_COUNTRIES,
                            new String[]{CountriesProvider.COLUMN_NAME, CountriesProvider.COLUMN_COUNTRY_ID},
                            CountriesProvider.COLUMN_NAME + " LIKE ?", new String[]{"%" + constraint + "%"}, null);
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            Country country = new Country();
                            country.countryName = cursor.getString(0);
                            country.countryId = cursor.getString(1);
                            found.add(country);
                        }
                        // Closed only after every row has been copied into Country objects, since
                        // the cursor is not kept.
                        cursor.close();
                    }
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                countries = (List<Country>) results.values;
                // An empty result invalidates the data set, telling the list there is nothing to
                // show rather than that the rows changed.
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }
}
