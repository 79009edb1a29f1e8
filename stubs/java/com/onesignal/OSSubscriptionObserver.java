/*
 * Stand-in for the OneSignal push SDK, which no registry serves: observer of subscription
 * changes. The stand-in's subscription never changes, so it is never called.
 */
package com.onesignal;

public interface OSSubscriptionObserver {
    void onOSSubscriptionChanged(OSSubscriptionStateChanges stateChanges);
}
