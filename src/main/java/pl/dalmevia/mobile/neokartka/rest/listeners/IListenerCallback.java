/*
 * Callback contract for a request that yields a value of type V, with one failure method and one
 * success method.
 */
package pl.dalmevia.mobile.neokartka.rest.listeners;

import com.octo.android.robospice.persistence.exception.SpiceException;

public interface IListenerCallback<V> {
    void onRequestFailure(SpiceException spiceException);
    void onRequestSuccess(V request);
}
