package pl.cyvarix.common.rest;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.octo.android.robospice.SpringAndroidSpiceService;

import pl.renririo.cyvarix.R;

/**
 * Base of the app's RoboSpice Spring services. The notification RoboSpice shows while the service
 * runs in the foreground is posted on a channel of its own, as Android 8 and later require.
 */
public abstract class BaseSpiceNotificationService extends SpringAndroidSpiceService {

    private static final String CHANNEL_ID = "spice_service";

    @Override
    public Notification createDefaultNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_MIN));
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .build();
    }
}
