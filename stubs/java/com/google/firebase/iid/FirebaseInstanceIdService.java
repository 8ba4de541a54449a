/*
 * Stand-in for Firebase's FirebaseInstanceIdService, which can't be had here (the served firebase
 * versions no longer hold it): a plain service whose onTokenRefresh is called when the
 * registration token changes.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    /**
     * Does nothing unless overridden.
     */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
