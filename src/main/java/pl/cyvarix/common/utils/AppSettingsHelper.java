/*
 * Reads and writes the user's notification and auto-adding settings as booleans in one private
 * SharedPreferences file. Each getter reads one key with its own default. Each setter writes that
 * key with apply(). Helpers built from any Context share state only through that file, so they all
 * see the same values.
 */
package pl.cyvarix.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class AppSettingsHelper {
    private SharedPreferences prefs;

    /**
     * Name of the preferences file. Changing it would leave all previously saved settings unread
     * and every getter back at its default.
     */
    private static final String PREFS_APP_SETTINGS_NAME = "prefsAppSettings";

    //channels info
    private static final String PREFS_CHANNELS_ADDED = "channelsAdded"; //channel was added
    private static final String PREFS_PACKAGES_NOTIFICATIONS = "packagesNotifications";
    private static final String PREFS_INFO_NOTIFICATIONS = "infoNotifications";
    private static final String PREFS_MARKETING_NOTIFICATIONS = "marketingNotifications";

    //auto adding packages
    private static final String PREFS_AUTO_PACKAGES_ADDING = "autoPackagesAdding";

    public AppSettingsHelper(Context cxt) {
        prefs = cxt.getSharedPreferences(PREFS_APP_SETTINGS_NAME, Context.MODE_PRIVATE);
    }

    public boolean areChannelsAdded() {
        // Stays false until setAreChannelsAdded(true) has been called.
        return prefs.getBoolean(PREFS_CHANNELS_ADDED, false);
    }

    public boolean arePackageNotificationsActive() {
        // Package and info notifications default to on for a fresh install.
        return prefs.getBoolean(PREFS_PACKAGES_NOTIFICATIONS, true);
    }

    public boolean areInfoNotificationsActive() {
        return prefs.getBoolean(PREFS_INFO_NOTIFICATIONS, true);
    }

    public boolean areMarketingNotificationsActive() {
        // Unlike the package and info flags, marketing notifications default to off until the user
        // enables them.
        return prefs.getBoolean(PREFS_MARKETING_NOTIFICATIONS, false);
    }

    public boolean isAutoAddingPackagesActive() {
        // Auto-adding packages defaults to on when nothing has been saved.
        return prefs.getBoolean(PREFS_AUTO_PACKAGES_ADDING, true);
    }

    public void setAreChannelsAdded(boolean isAdded) {
        // apply() returns without waiting for the disk write, yet a getter called right after
        // already sees the new value in memory.
        prefs.edit().putBoolean(PREFS_CHANNELS_ADDED, isAdded).apply();
    }

    public void setArePackagesNotificationsActive(boolean areActive) {
        prefs.edit().putBoolean(PREFS_PACKAGES_NOTIFICATIONS, areActive).apply();
    }

    public void setAreInfoNotificationsActive(boolean areActive) {
        prefs.edit().putBoolean(PREFS_INFO_NOTIFICATIONS, areActive).apply();
    }

    public void setAreMarketingNotificationsActive(boolean areActive) {
        prefs.edit().putBoolean(PREFS_MARKETING_NOTIFICATIONS, areActive).apply();
    }

    public void setIsAutoPackagesActive(boolean areActive) {
        prefs.edit().putBoolean(PREFS_AUTO_PACKAGES_ADDING, areActive).apply();
    }

}
