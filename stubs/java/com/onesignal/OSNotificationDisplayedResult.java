/*
 * Stand-in for the OneSignal push SDK, which no registry serves: returned by
 * NotificationExtenderService.displayNotification.
 */
package com.onesignal;

public class OSNotificationDisplayedResult {
    public int androidNotificationId;
}
