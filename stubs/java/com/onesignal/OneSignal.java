/*
 * Stand-in for the OneSignal push SDK (3.x-style API), which no registry serves: no push is
 * ever registered or received. Tags are kept in memory only. The "user id" is a random id made
 * once per install and kept in SharedPreferences, so callers that store it get a stable value;
 * it is not known to any OneSignal server. The subscription never changes, so subscription
 * observers are kept but never called.
 */
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public final class OneSignal {

    private static final String PREFS = "com.onesignal.standin";
    private static final String PREF_USER_ID = "user_id";

    private static final Map<String, String> tags = new HashMap<>();
    private static final List<OSSubscriptionObserver> subscriptionObservers = new ArrayList<>();
    private static final List<IdsAvailableHandler> pendingIdsHandlers = new ArrayList<>();
    private static NotificationOpenedHandler notificationOpenedHandler;
    private static String userId;

    private OneSignal() {
    }

    public enum OSInFocusDisplayOption {
        None
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private NotificationOpenedHandler openedHandler;

        private Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            openedHandler = handler;
            return this;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            return this;
        }

        public Builder filterOtherGCMReceivers(boolean filter) {
            return this;
        }

        public void init() {
            List<IdsAvailableHandler> handlers;
            synchronized (OneSignal.class) {
                notificationOpenedHandler = openedHandler;
                userId = loadUserId(context);
                handlers = new ArrayList<>(pendingIdsHandlers);
                pendingIdsHandlers.clear();
            }
            for (IdsAvailableHandler handler : handlers) {
                handler.idsAvailable(userId, null);
            }
        }
    }

    private static String loadUserId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(PREF_USER_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_USER_ID, id).apply();
        }
        return id;
    }

    /** Calls back with the user id (and no push registration id) once init() has run. */
    public static void idsAvailable(IdsAvailableHandler handler) {
        String id;
        synchronized (OneSignal.class) {
            if (userId == null) {
                pendingIdsHandlers.add(handler);
                return;
            }
            id = userId;
        }
        handler.idsAvailable(id, null);
    }

    public static synchronized void addSubscriptionObserver(OSSubscriptionObserver observer) {
        subscriptionObservers.add(observer);
    }

    public static synchronized OSPermissionSubscriptionState getPermissionSubscriptionState() {
        return new OSPermissionSubscriptionState(new OSSubscriptionState(userId));
    }

    public static synchronized void sendTag(String key, String value) {
        tags.put(key, value);
    }

    public static synchronized void sendTags(JSONObject keyValues) {
        Iterator<String> keys = keyValues.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            tags.put(key, String.valueOf(keyValues.opt(key)));
        }
    }

    public static synchronized void deleteTag(String key) {
        tags.remove(key);
    }

    public static synchronized void deleteTags(Collection<String> keys) {
        for (String key : keys) {
            tags.remove(key);
        }
    }
}
