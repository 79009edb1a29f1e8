/*
 * Forwards a status request's outcome to its callback unchanged, either the failure exception or
 * the received Status array, with no filtering of the entries.
 */
package pl.dalmevia.mobile.neokartka.rest.listeners;

import android.content.Context;

import com.octo.android.robospice.persistence.exception.SpiceException;

import pl.dalmevia.mobile.neokartka.rest.entities.Status;

public class StatusRequestListener extends RequestListener<IListenerCallback<Status[]> ,Status[]>{

    public StatusRequestListener(Context context,IListenerCallback<Status[]> callback ){
        super(context,callback);
    }

    @Override
    public void onRequestFailure(SpiceException spiceException) {
        callback.onRequestFailure(spiceException);
    }

    @Override
    public void onRequestSuccess(Status[] statusResponse) {
        callback.onRequestSuccess(statusResponse);
    }
}
