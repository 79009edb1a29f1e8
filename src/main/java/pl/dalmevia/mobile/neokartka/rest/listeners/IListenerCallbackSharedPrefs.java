/*
 * Adds outcomes for serving a locally saved value and for when neither network nor saved data is
 * available.
 */
package pl.dalmevia.mobile.neokartka.rest.listeners;

public interface IListenerCallbackSharedPrefs<V> extends IListenerCallback<V> {
    void onSharedPreferencesSuccess(V request);
    void onTotalFailure();
}
