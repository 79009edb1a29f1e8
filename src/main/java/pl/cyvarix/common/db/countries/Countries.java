package pl.cyvarix.common.db.countries;

import android.content.ContentValues;
import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import pl.cyvarix.common.dbutils.Cachable;

/**
 * The countries list, as the asset countries_def_list.txt and the countries endpoint give it.
 */
public class Countries implements Cachable {

    @SerializedName("countries") public List<Country> countries = new ArrayList<>();

    /**
     * Stores every country in CountriesProvider; a country already there (same id) is replaced.
     */
    public void cacheCountriesInDb(Context cxt) {
        if (countries == null || countries.isEmpty()) {
            return;
        }
        ContentValues[] values = new ContentValues[countries.size()];
        for (int i = 0; i < countries.size(); i++) {
            values[i] = new ContentValues();
            values[i].put(CountriesProvider.COLUMN_NAME, countries.get(i).countryName);
            values[i].put(CountriesProvider.COLUMN_COUNTRY_ID, countries.get(i).countryId);
        }
        cxt.getContentResolver().bulkInsert(CountriesProvider.URI.INSERT_COUNTRIES, values);
    }

    @Override
    public void cacheInDb(Context cxt) {
        cacheCountriesInDb(cxt);
    }
}
