/*
 * Keeps one shared factory that builds package view elements with a stored context, delegating to
 * PackageViewsContainer's enum lookup.
 */
package pl.mivelio.efaktury.view.messageDetailsViews.utils;

import android.content.Context;

import pl.mivelio.efaktury.view.messageDetailsViews.PackageViewElement;

public class PackageViewsFactory {

    private static PackageViewsFactory instance;
    private Context context;

    /**
     * Only the first call's context is stored; later calls return the same instance and ignore
     * their argument.
     */
    public static PackageViewsFactory getInstance(Context context) {
        if (instance == null) {
            instance = new PackageViewsFactory(context);
        }
        return instance;
    }

    private PackageViewsFactory(Context context) {
        this.context = context;
    }

    public PackageViewElement getElementByType(PackageViewType type) {
        return PackageViewsContainer.getElementByType(type, context);
    }

}
