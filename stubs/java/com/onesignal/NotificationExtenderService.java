/*
 * Stand-in for the OneSignal push SDK, which no registry serves: the service an app extends to
 * adjust or drop incoming pushes. The stand-in receives no pushes, so nothing starts it;
 * started anyway, it stops at once. displayNotification shows nothing and only returns the id
 * the notification would have had.
 */
package com.onesignal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

public abstract class NotificationExtenderService extends Service {

    public static class OverrideSettings {
        public NotificationCompat.Extender extender;
        public Integer androidNotificationId;
    }

    /** Return true when the push was handled here (shown or deliberately dropped). */
    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult);

    protected OSNotificationDisplayedResult displayNotification(OverrideSettings overrideSettings) {
        OSNotificationDisplayedResult result = new OSNotificationDisplayedResult();
        result.androidNotificationId = overrideSettings != null && overrideSettings.androidNotificationId != null
                ? overrideSettings.androidNotificationId : -1;
        return result;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
