package pl.cyvarix.common;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Base Application of the app's modules. It holds the one analytics tracker that screens and
 * CommonUtils.pushEventToGoogleAnalytics report to.
 */
public class CyvarixApp extends Application {

    private Tracker tracker;

    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(getPackageName());
        }
        return tracker;
    }
}
