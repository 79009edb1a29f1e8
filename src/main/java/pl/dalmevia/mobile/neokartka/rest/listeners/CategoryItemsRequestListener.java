/*
 * Relays the results of a request for one category's predefined images and keeps a local copy as a
 * fallback. On success the items are saved to SharedUserData for that category before the callback
 * hears of them. On failure the callback first gets the exception, then either the saved items or
 * a total-failure signal.
 */
package pl.dalmevia.mobile.neokartka.rest.listeners;

import android.content.Context;

import com.octo.android.robospice.persistence.exception.SpiceException;

import pl.dalmevia.mobile.neokartka.data.SharedUserData;
import pl.dalmevia.mobile.neokartka.rest.entities.Category;
import pl.dalmevia.mobile.neokartka.rest.entities.PredefinedImageItem;

public class CategoryItemsRequestListener extends RequestListener<CategoryItemsRequestListener.CategoryItemsListenerCallback, PredefinedImageItem[]> {

    private Category category;

    public CategoryItemsRequestListener(Context context, CategoryItemsListenerCallback categoryItemsListenerCallback, Category category) {

        super(context, categoryItemsListenerCallback);

        this.category = category;

    }


    @Override
    public void onRequestFailure(SpiceException spiceException) {

        callback.onRequestFailure(spiceException);

        PredefinedImageItem[] itemsArray = SharedUserData.getInstance(this.context.get()).getCategoryItems(this.category);

        // Saved items count only if the array is non-null and non-empty; an empty saved array
        // leads to onTotalFailure just as a missing entry does.
        if (itemsArray != null && itemsArray.length > 0) {
            callback.onSharedPreferencesSuccess(this.category, itemsArray);
        } else {
            callback.onTotalFailure();
        }

    }


    @Override
    public void onRequestSuccess(PredefinedImageItem[] categoryItems) {

        SharedUserData.getInstance(this.context.get()).saveCategoryItems(this.category, categoryItems);

        callback.onRequestSuccess(this.category, categoryItems);

    }

    /**
     * Subclasses implement only the category-aware overloads. The single-argument interface
     * methods are final no-ops, and this listener never calls them.
     */
    public abstract static class CategoryItemsListenerCallback implements IListenerCallbackSharedPrefs<PredefinedImageItem[]> {

        public abstract void onRequestSuccess(Category category, PredefinedImageItem[] request);

        public abstract void onSharedPreferencesSuccess(Category category, PredefinedImageItem[] request);

        public final void onRequestSuccess(PredefinedImageItem[] request) {

        }

        public final void onSharedPreferencesSuccess(PredefinedImageItem[] request) {

        }

    }

}
