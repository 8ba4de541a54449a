/*
 * Receives Firebase Cloud Messaging messages. When a message has a data payload, its "message"
 * value is forwarded as a local broadcast with action "webAction" and extra "data". BaseActivity's
 * receiver turns that value into a logoff or a screen change while an activity is resumed. A
 * notification payload is only logged.
 */
package com.elromex.dkoperator;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class DKFirebaseMessagingService extends FirebaseMessagingService {

    protected final String TAG = "DKFirebaseMessaging";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            Intent intent = new Intent();
            // Must equal the filter action registered in BaseActivity.onResume, or no activity
            // receives the broadcast.
            intent.setAction("webAction");
           // If the payload has no "message" key, the extra is null and the receiver in
           // BaseActivity matches none of its values.
           intent.putExtra("data", remoteMessage.getData().get("message"));
           LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }
}
