/*
 * Stand-in for Firebase Cloud Messaging's message (an outside service), read from the extras of
 * the intent that starts FirebaseMessagingService: "from", the notification's title and body under
 * EXTRA_TITLE and EXTRA_BODY, and every other string extra as the data.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    public static final String EXTRA_FROM = "from";
    public static final String EXTRA_TITLE = "notification.title";
    public static final String EXTRA_BODY = "notification.body";

    private final String from;
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    RemoteMessage(Bundle extras) {
        from = extras.getString(EXTRA_FROM);
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String && !key.equals(EXTRA_FROM) && !key.equals(EXTRA_TITLE) && !key.equals(EXTRA_BODY)) {
                data.put(key, (String) value);
            }
        }
        notification = extras.containsKey(EXTRA_TITLE) || extras.containsKey(EXTRA_BODY)
                ? new Notification(extras.getString(EXTRA_TITLE), extras.getString(EXTRA_BODY)) : null;
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
