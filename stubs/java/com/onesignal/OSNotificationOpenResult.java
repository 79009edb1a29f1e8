/*
 * Stand-in for the OneSignal push SDK, which no registry serves: passed to
 * OneSignal.NotificationOpenedHandler when a push is opened (never, in the stand-in).
 */
package com.onesignal;

public class OSNotificationOpenResult {
    public OSNotification notification;
}
