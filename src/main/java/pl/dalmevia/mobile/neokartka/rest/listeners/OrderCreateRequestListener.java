/*
 * Attaches to an order creation request and turns a server-side error code into a failure. A
 * transport failure and the not-found case pass straight through to the callback.
 */
package pl.dalmevia.mobile.neokartka.rest.listeners;

import android.content.Context;

import com.octo.android.robospice.persistence.exception.SpiceException;

import pl.dalmevia.mobile.neokartka.rest.entities.Order;

public class OrderCreateRequestListener extends PendingRequestListener<IPendingListenerCallback<Order>, Order> {

    public OrderCreateRequestListener(Context context, IPendingListenerCallback<Order> callback) {
        super(context, callback);
    }

    @Override
    public void onRequestFailure(SpiceException spiceException) {
        callback.onRequestFailure(spiceException);
    }

    @Override
    public void onRequestSuccess(Order request) {

        // Only a response code of "0" counts as success. Any other code, say "5", becomes a
        // SpiceException whose message and cause both carry the order's message.
        if (request.responseCode.equals("0")) {
            callback.onRequestSuccess(request);
        } else {
            SpiceException responseException = new SpiceException(request.message, new Exception(request.message));
            callback.onRequestFailure(responseException);
        }
    }

    @Override
    public void onRequestNotFound() {
        callback.onRequestNotFound();
    }

}
