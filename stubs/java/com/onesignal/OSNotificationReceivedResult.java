/*
 * Stand-in for the OneSignal push SDK, which no registry serves: passed to
 * NotificationExtenderService.onNotificationProcessing for a received push (never, in the
 * stand-in).
 */
package com.onesignal;

public class OSNotificationReceivedResult {
    public OSNotificationPayload payload;
}
