/*
 * Broadcast receiver that, on whatever intent it receives, starts three services in turn: the
 * phone-call receiver service and the two Firebase services, instance-id and messaging. It logs
 * one marker before these start calls and one after them.
 */
package com.elromex.dkoperator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class Autostart extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        Log.e("TAG","XXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
        Intent i1 = new Intent(context, PhonecallReceiverInterface.class);
        context.startService(i1);

        Intent i2 = new Intent(context, DKFirebaseInstanceIdService.class);
        context.startService(i2);

        Intent i3 = new Intent(context, DKFirebaseMessagingService.class);
        context.startService(i3);

        Log.e("TAG","XXXXXXXXXXXXXXXXXXXXXXXXXXXXY");
    }
}
