/*
 * Stand-in for the OneSignal push SDK, which no registry serves: the argument of
 * OSSubscriptionObserver (never delivered by the stand-in).
 */
package com.onesignal;

public class OSSubscriptionStateChanges {
}
