/*
 * Relays an image request's result to its callback unchanged, either the failure exception or the
 * received ImageContainer. Unlike the pending variant, it has no not-found case.
 */
package pl.dalmevia.mobile.neokartka.rest.listeners;

import android.content.Context;

import com.octo.android.robospice.persistence.exception.SpiceException;

import pl.dalmevia.mobile.neokartka.rest.containers.ImageContainer;

public class ImageRequestListener extends RequestListener<IListenerCallback<ImageContainer>, ImageContainer> {

    public ImageRequestListener(Context context, IListenerCallback<ImageContainer> callback) {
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

}
