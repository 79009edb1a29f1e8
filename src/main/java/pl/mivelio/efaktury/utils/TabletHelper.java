/*
 * Reports a tablet layout from a boolean resource, returning false for a null context.
 */
package pl.mivelio.efaktury.utils;

import android.content.Context;

import pl.mivelio.efaktury.R;

public class TabletHelper {
    public static boolean isTablet(final Context context) {
        return context != null && context.getResources().getBoolean(R.bool.tablet);
    }
}
