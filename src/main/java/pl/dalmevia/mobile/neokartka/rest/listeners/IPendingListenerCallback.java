/*
 * Callback contract for attaching to a request that may already be running, with an added case for
 * when no such request exists.
 */
package pl.dalmevia.mobile.neokartka.rest.listeners;

import com.octo.android.robospice.persistence.exception.SpiceException;

public interface IPendingListenerCallback<V> {

    void onRequestNotFound();
    void onRequestFailure(SpiceException spiceException);
    void onRequestSuccess(V request);

}
