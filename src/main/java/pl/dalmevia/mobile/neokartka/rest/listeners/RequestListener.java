/*
 * Base for RoboSpice request listeners. Subclasses use the stored callback and the context, which
 * is the application context held weakly so the garbage collector can clear it.
 */
package pl.dalmevia.mobile.neokartka.rest.listeners;

import android.content.Context;

import java.lang.ref.WeakReference;

public abstract class RequestListener<C extends IListenerCallback<?>, V> implements com.octo.android.robospice.request.listener.RequestListener<V> {

    protected C callback;
    protected WeakReference<Context> context;

    public RequestListener(Context context, C callback) {
        this.callback = callback;
        this.context = new WeakReference<Context>(context.getApplicationContext());
    }
}
