package com.elromex.dkoperator;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Receives new Firebase registration tokens; the token is only noted as present or null.
 */
public class DKFirebaseInstanceIdService extends FirebaseInstanceIdService {

    protected final String TAG = "DKFIIdService";

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // The token is a credential and is not written to the log.
        Log.d(TAG, "Refreshed token: " + (refreshedToken != null ? "received" : "null"));
    }
}
