/*
 * Forwards the result of a request for a string array to its callback unchanged, passing either
 * the failure exception or the received array.
 */
package pl.dalmevia.mobile.neokartka.rest.listeners;

import android.content.Context;

import com.octo.android.robospice.persistence.exception.SpiceException;

public class HolidaysRequestListener extends RequestListener<IListenerCallback<String[]>, String[]> {

    public HolidaysRequestListener(Context context, IListenerCallback<String[]> callback) {
        super(context, callback);
    }

    @Override
    public void onRequestFailure(SpiceException spiceException) {
        callback.onRequestFailure(spiceException);
    }

    @Override
    public void onRequestSuccess(String[] strings) {
        callback.onRequestSuccess(strings);
    }
}
