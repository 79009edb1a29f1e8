/*
 * Intercepts each incoming OneSignal push before it is shown, restyles it with the app's small
 * icon and the payload title, and decides whether to display it. A push whose additional data
 * carries a true env_marketing flag is displayed only when the user profile has accepted marketing
 * processing and the app settings have marketing notifications switched on. Every other push is
 * displayed. The processing hook returns true in both cases, so OneSignal leaves display to this
 * service.
 */
package pl.renririo.cyvarix.notifications;

import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationDisplayedResult;
import com.onesignal.OSNotificationReceivedResult;

import java.util.Random;

import org.json.JSONException;

import pl.cyvarix.common.authentication.ProfileHelper;
import pl.cyvarix.common.utils.AppSettingsHelper;
import pl.renririo.cyvarix.R;

public class NotificationExtender extends NotificationExtenderService {

    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult) {
        // Readjust the notification - change small icon and title
        OverrideSettings overrideSettings = new OverrideSettings();
        overrideSettings.extender = new NotificationCompat.Extender() {
            @Override
            public NotificationCompat.Builder extend(NotificationCompat.Builder builder) {
                builder.setSmallIcon(R.drawable.ic_notification);
                builder.setContentTitle(receivedResult.payload.title);
                return builder;
            }
        };

        // The settings object is new, so the id is always null here. A random value in [0,
        // Integer.MAX_VALUE) gives each push its own notification slot instead of replacing an
        // earlier one.
        if(overrideSettings.androidNotificationId == null)
            overrideSettings.androidNotificationId = new Random().nextInt(Integer.MAX_VALUE);

        // A push is suppressed only when it is marketing and consent or the setting is missing. A
        // non-marketing push skips the consent lookup entirely.
        if(!isMarketingPush(receivedResult) || shouldShowMarketingNotification()) {
            OSNotificationDisplayedResult displayedResult = displayNotification(overrideSettings);
            Log.d("OneSignalExample", "Notification displayed with id: " + displayedResult.androidNotificationId);
        } else {
            Log.d("OneSignal", "Marketing consents not accepted or push disabled. Notification not shown.");
        }

        return true;
    }

    /**
     * Missing data or a missing key gives false. A value that cannot be read as a boolean throws
     * JSONException, which is logged and also treated as not marketing.
     */
    private boolean isMarketingPush(OSNotificationReceivedResult receivedResult) {
        try {
            return receivedResult.payload.additionalData != null &&
                    receivedResult.payload.additionalData.has("env_marketing") &&
                    receivedResult.payload.additionalData.getBoolean("env_marketing");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean shouldShowMarketingNotification() {
        AppSettingsHelper appSettingsHelper = new AppSettingsHelper(this);

        return ProfileHelper.getInstance(this).isMarketingProcessingAccepted() &&
                appSettingsHelper.areMarketingNotificationsActive();
    }
}
