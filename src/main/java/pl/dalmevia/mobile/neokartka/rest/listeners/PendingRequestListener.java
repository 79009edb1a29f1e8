/*
 * Base for RoboSpice pending-request listeners; it holds the callback strongly and the application
 * context through a weak reference.
 */
package pl.dalmevia.mobile.neokartka.rest.listeners;

import android.content.Context;

import java.lang.ref.WeakReference;

public abstract class PendingRequestListener<C extends IPendingListenerCallback<?>, V> implements com.octo.android.robospice.request.listener.PendingRequestListener<V> {

    protected C callback;
    protected WeakReference<Context> context;

    public PendingRequestListener(Context context, C callback) {
        this.callback = callback;
        // Storing the application context keeps the listener from holding an activity; the context
        // passed in must not be null.
        this.context = new WeakReference<Context>(context.getApplicationContext());
    }

}
