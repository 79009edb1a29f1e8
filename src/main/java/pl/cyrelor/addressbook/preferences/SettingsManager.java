package pl.cyrelor.addressbook.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The address book's name orders: 1 = first name, last name (the default); 2 = last name, first
 * name. The sort order sorts the list, the display order builds the shown name.
 */
public class SettingsManager {

    private static final String PREFS = "address_book_settings";
    private static final String SORT_ORDER = "address_sort_order";
    private static final String DISPLAY_ORDER = "address_display_order";

    public static int getSortOrder(Context context) {
        return prefs(context).getInt(SORT_ORDER, 1);
    }

    public static void setSortOrder(Context context, int order) {
        prefs(context).edit().putInt(SORT_ORDER, order).apply();
    }

    public static int getDisplayOrder(Context context) {
        return prefs(context).getInt(DISPLAY_ORDER, 1);
    }

    public static void setDisplayOrder(Context context, int order) {
        prefs(context).edit().putInt(DISPLAY_ORDER, order).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
