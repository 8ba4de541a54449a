/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage, which can't be had here: a push message
 * made from its sender, data and notification by whoever delivers it.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(String from, Map<String, String> data, Notification notification) {
        this.from = from;
        this.data = data;
        this.notification = notification;
    }

    public String getFrom() {
        return from;
    }

    /**
     * A null map stays null here; Firebase's getData always returns a map.
     */
    public Map<String, String> getData() {
        return data;
    }

    /**
     * Null when the message has no notification part.
     */
    public Notification getNotification() {
        return notification;
    }

    public static class Notification {

        private final String body;

        public Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
