/*
 * Downloads the holiday list as a string array and stores it through SharedPreferencesHelper
 * before returning it, so the saved copy is the same array the request delivers.
 */
package pl.dalmevia.mobile.neokartka.rest.requests;

import android.content.Context;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import pl.dalmevia.mobile.neokartka.rest.ApiConst;
import pl.cyvarix.common.utils.SharedPreferencesHelper;

public class HolidaysRequest extends SpringAndroidSpiceRequest<String[]> {

    Context context;

    public HolidaysRequest(Context context) {
        super(String[].class);
        this.context = context;
    }

    @Override
    public String[] loadDataFromNetwork() throws Exception {
        String[] holidays = getRestTemplate().getForObject(ApiConst.HOLIDAYS_URL, String[].class);
        SharedPreferencesHelper.getInstance(context).saveHolidays(holidays);
        return holidays;
    }

}
