/*
 * Relays the outcome of attaching to a pending image request to its callback unchanged. It passes
 * the exception, the ImageContainer, or the not-found signal when no matching request is running.
 */
package pl.dalmevia.mobile.neokartka.rest.listeners;

import android.content.Context;

import com.octo.android.robospice.persistence.exception.SpiceException;

import pl.dalmevia.mobile.neokartka.rest.containers.ImageContainer;

public class ImagePendingRequestListener extends PendingRequestListener<IPendingListenerCallback<ImageContainer>, ImageContainer> {

    public ImagePendingRequestListener(Context context, IPendingListenerCallback<ImageContainer> callback) {
        super(context, callback);
    }

    @Override
    public void onRequestFailure(SpiceException spiceException) {
       callback.onRequestFailure(spiceException);
    }

    @Override
    public void onRequestSuccess(ImageContainer image) {
        callback.onRequestSuccess(image);
    }

    @Override
    public void onRequestNotFound() {
        callback.onRequestNotFound();
    }

}
