package pl.cyvarix.common;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import io.branch.referral.Branch;

/**
 * Base Application of the app's modules. It sets up Branch referral links and holds the one
 * analytics tracker that screens and CommonUtils.pushEventToGoogleAnalytics report to.
 */
public class CyvarixApp extends Application {

    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // The dashboard reads referral deep links through Branch.getInstance().
        Branch.getAutoInstance(this);
    }

    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(getPackageName());
        }
        return tracker;
    }
}
