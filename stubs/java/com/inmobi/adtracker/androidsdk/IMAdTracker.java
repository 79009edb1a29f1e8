/*
 * Stand-in for the InMobi ad tracker SDK, which no registry serves: the install referrer is
 * only kept in memory and nothing is reported.
 */
package com.inmobi.adtracker.androidsdk;

import android.content.Context;

public class IMAdTracker {

    private static IMAdTracker instance;
    private String referrer;

    private IMAdTracker() {
    }

    public static synchronized IMAdTracker getInstance() {
        if (instance == null) {
            instance = new IMAdTracker();
        }
        return instance;
    }

    public synchronized void setReferrer(Context context, String referrer) {
        this.referrer = referrer;
    }
}
