/*
 * Stand-in for the OneSignal push SDK, which no registry serves: the device's subscription
 * state; only the user id is kept.
 */
package com.onesignal;

public class OSSubscriptionState {

    private final String userId;

    OSSubscriptionState(String userId) {
        this.userId = userId;
    }

    /** The stand-in's per-install id, or null before OneSignal init() has run. */
    public String getUserId() {
        return userId;
    }
}
