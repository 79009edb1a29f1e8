/*
 * Handles a tap on a OneSignal notification by opening the click_action URL from the payload's
 * additional data with an ACTION_VIEW intent. The handler keeps the Context passed at construction
 * and uses it to start that activity.
 */
package pl.renririo.cyvarix.notifications;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import org.json.JSONException;

public class NotificationOpenedHelper implements OneSignal.NotificationOpenedHandler {

    private static String CLICK_ACTION = "click_action";
    private Context context;

    public NotificationOpenedHelper(Context context) {
        this.context = context;
    }

    // Called when a notification is opened; opens the url from its additional data.
    @Override
    public void notificationOpened(OSNotificationOpenResult result) {
        if (result.notification != null &&
                result.notification.payload != null &&
                result.notification.payload.additionalData != null) {

            //Trying to open url
            try {
                // Only non-empty data is checked, not the key itself. With other keys but no
                // click_action, get throws JSONException, which is caught, and nothing opens.
                if (result.notification.payload.additionalData.length() > 0) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse((String) result.notification.payload.additionalData.get(CLICK_ACTION)));
                    // The stored context need not be an Activity, and starting an activity from a
                    // non-Activity context requires a new task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
