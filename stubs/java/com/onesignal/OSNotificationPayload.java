/*
 * Stand-in for the OneSignal push SDK, which no registry serves: the content of a push.
 */
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {
    public String title;
    public JSONObject additionalData;
}
