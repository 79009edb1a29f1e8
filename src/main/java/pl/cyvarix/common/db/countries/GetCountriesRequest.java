/*
 * A RoboSpice request that fetches the country list as Countries over REST and, when a body
 * arrives, writes it into the local database through cacheCountriesInDb before the listener gets
 * it.
 */
package pl.cyvarix.common.db.countries;

import android.content.Context;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

/**
 * Downloads the current countries list and stores it in CountriesProvider.
 */
public class GetCountriesRequest extends SpringAndroidSpiceRequest<Countries> {

    private final Context cxt;

    public GetCountriesRequest(Context cxt) {
        super(Countries.class);
        this.cxt = cxt;
    }

    @Override
    public Countries loadDataFromNetwork() throws Exception {
        Countries countries = getRestTemplate().getForObject("https://mobile.service.example/api/countries/", Countries.class);
        // A null body is passed on as is and the cache is left untouched.
        if (countries != null) {
            countries.cacheCountriesInDb(cxt);
        }
        return countries;
    }
}
