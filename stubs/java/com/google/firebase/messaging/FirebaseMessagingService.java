/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, which can't be had here (the
 * served versions need Google Play services). A plain service: whoever delivers a push calls
 * onMessageReceived with the message.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /**
     * Does nothing unless overridden.
     */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
