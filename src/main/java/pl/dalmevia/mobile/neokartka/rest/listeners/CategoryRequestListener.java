/*
 * Passes the outcome of a category list request straight to its callback, either the failure's
 * exception or the fetched Category array, with no caching or checks.
 */
package pl.dalmevia.mobile.neokartka.rest.listeners;

import android.content.Context;

import com.octo.android.robospice.persistence.exception.SpiceException;

import pl.dalmevia.mobile.neokartka.rest.entities.Category;

public class CategoryRequestListener extends RequestListener<IListenerCallback<Category[]>,Category[]> {

    public CategoryRequestListener(Context context, IListenerCallback<Category[]> callback) {
        super(context, callback);
    }

    @Override
    public void onRequestFailure(SpiceException spiceException) {
        callback.onRequestFailure(spiceException);
    }

    @Override
    public void onRequestSuccess(Category[] categories) {
        callback.onRequestSuccess(categories);
    }
}
