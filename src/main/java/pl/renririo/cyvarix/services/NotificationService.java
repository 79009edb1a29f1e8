/*
 * A started service that turns a stored alarm event into a status-bar notification. The intent's
 * id extra selects a TimeEvent from SharedUserData. The event's message becomes the notification
 * text, and its symbol is passed as defaultCategorySymbol to ActivityDashboard, which the
 * notification opens. On Android O and later, a default-importance channel is registered before
 * the notification is built, because notifications there must name a channel.
 */
package pl.renririo.cyvarix.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import pl.dalmevia.mobile.neokartka.data.SharedUserData;
import pl.dalmevia.mobile.neokartka.data.TimeEvent;
import pl.renririo.cyvarix.R;
import pl.renririo.cyvarix.modules.master.ActivityDashboard;

public class NotificationService extends Service {

    private NotificationManager mManager;
    private static final String NOTIFICATION_CHANNEL_ID = "pl.renririo.cyvarix";
    private String channelName = "NotificationServiceChannel";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A missing extra, or the null intent of a sticky restart, gives -1. An id with no stored
        // event shows nothing.
        int eventId = intent != null ? intent.getIntExtra("id", -1) : -1;
        TimeEvent event = SharedUserData.getInstance(getApplicationContext()).getAlarmManagerEvent(eventId);
        if (event != null) {

            mManager = (NotificationManager) this.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            Intent notificationIntent = new Intent(getApplicationContext(), ActivityDashboard.class);
            notificationIntent.putExtra("startedFrom", NotificationService.class.getSimpleName());
            notificationIntent.putExtra("defaultCategorySymbol", event.getSymbol());

            // Request code 0 with FLAG_UPDATE_CURRENT means every event reuses one PendingIntent.
            // Its extras are overwritten with the latest event's symbol.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    getApplicationContext(),
                    0,
                    notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification;

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel whose id already exists does not add a second one, so doing
                // this on every start is harmless.
                NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                mManager.createNotificationChannel(channel);

                notification = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                  .setContentTitle(getString(R.string.notification_title))
                  .setContentText(event.getMessage())
                  .setSmallIcon(R.drawable.launcher)
                  .setContentIntent(pendingIntent)
                  .build();

            } else {
                notification = new NotificationCompat.Builder(getApplicationContext())
                  .setContentTitle(getString(R.string.notification_title))
                  .setContentText(event.getMessage())
                  .setSmallIcon(R.drawable.launcher)
                  .setContentIntent(pendingIntent)
                  .build();

            }

            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // hide the notification after its selected
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            // Fixed id 0 means a new event replaces the previous notification rather than stacking
            // beside it.
            mManager.notify(0, notification);
        }
        // The default Service return is START_STICKY. That is why a restart can deliver the null
        // intent handled above.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Binding is not supported; the service only works through startService.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
