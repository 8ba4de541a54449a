/*
 * Turns outgoing-call and phone-state broadcasts into Phonecall records and reacts when calls
 * start and end. onReceive stops early when the collect preference is "disabled". Otherwise it
 * stores the dialed number from NEW_OUTGOING_CALL, or maps the phone-state strings to CALL_STATE_*
 * values for onCallStateChanged. That method works on static state shared by every instance:
 * ongoingcalls, lastState and savedNumber. RINGING adds an incoming call. OFFHOOK after RINGING
 * marks it answered, while any other OFFHOOK adds an outgoing call under savedNumber. IDLE ends
 * the matching call, runs an end hook and drops it. The start hooks check the black/white list,
 * and the end hooks send the duration to PhonecallHistoryActivity.
 */
package com.elromex.dkoperator;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Enumeration;
import java.util.Vector;

/**
 * State is kept in static fields so that it outlives the receiver object that handles any single
 * broadcast, linking the RINGING, OFFHOOK and IDLE broadcasts of one call.
 */
public class PhonecallReceiverInterface extends BroadcastReceiver {
    private static final String TAG = "broadcast_intent";

    /**
     * Calls that have started but not yet reached IDLE, found by exact phone number in getCall;
     * with two calls from the same number, the earlier one added is matched first.
     */
    private static Vector<Phonecall> ongoingcalls=new Vector<Phonecall>();

    // Derived classes should override these to respond to specific events of interest
    protected void onIncomingCallAnswered(Context ctx, Phonecall call) {}
    /**
     * The default does nothing, so a missed call is only removed from ongoingcalls unless a
     * subclass overrides this.
     */
    protected void onMissedCall(Context ctx, Phonecall call) {}

    private static Phonecall pendingCall=null;
    @Override
    public void onReceive(Context context, Intent intent) {

        // Skip everything when call collection is disabled
        SharedPreferences sharedPref;
        // A missing preference counts as "enabled", and only the exact string "disabled" stops
        // processing; SetupActivity writes these two values.
        String preferenceFile= context.getString(R.string.preference_file_key);
        sharedPref = context.getSharedPreferences(preferenceFile, Context.MODE_PRIVATE);
        String collect=sharedPref.getString(context.getString(R.string.preference_collect), "enabled");
        if (collect.equals("disabled")) {
            Log.d(TAG,"collect disabled");
            return;
        }

        try {
            // If the intent carries no extras, the next line throws and the catch at the end only
            // logs it, so the broadcast is ignored.
            Bundle extras=intent.getExtras();
            Log.d(TAG,intent.getAction()+" "+extras.getString("state"));
            // Only the dialed number is saved here; the outgoing Phonecall is created later, when
            // the phone state goes OFFHOOK.
            if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
                //Outgoing call
                String outgoingNumber = extras.getString("android.intent.extra.PHONE_NUMBER");
                savedNumber=outgoingNumber;
            } else{
                //Incoming outgoing is caught by PHONE_STATE change
                Log.d(TAG,extras.toString());
                String state = extras.getString(TelephonyManager.EXTRA_STATE);
                // This number can be null, and onCallStateChanged then ignores the event without
                // touching lastState.
                String phoneNumber = extras.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
                // Maps the state strings onto TelephonyManager.CALL_STATE_* values. An unknown
                // string also maps to idle and ends the call.
                int newState=TelephonyManager.CALL_STATE_IDLE;
                // A missing state string makes this call throw, which the outer catch logs.
                if (!state.equals(TelephonyManager.EXTRA_STATE_IDLE))
                {
                    if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                        newState=TelephonyManager.CALL_STATE_RINGING;
                    }
                    else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                        newState=TelephonyManager.CALL_STATE_OFFHOOK;
                    }
                }
                onCallStateChanged(context, newState, phoneNumber);
            }
        } catch (Exception e) {
            Log.e(TAG,"Exception: "+ e.getMessage());
        }
    }

    //Derived classes should not need to override this
    public void onCallStateChanged(Context context, int state, String number) {
        // Returning here also skips the lastState update at the end, so the next event is judged
        // against the state before this one.
        if (number==null) {
            Log.d(TAG,"null number");
            return;
        }
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                callStartTime = System.currentTimeMillis();
                savedNumber = number;

                // createFromPhone gets true here for an incoming call and false in the OFFHOOK
                // branch for an outgoing one.
                Phonecall phonecall = new Phonecall();
                phonecall.createFromPhone(context, true, savedNumber);
                ongoingcalls.addElement(phonecall);
                onIncomingCallReceived(context, phonecall);
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                // IDLE for a number with no tracked call returns early, so lastState keeps its
                // previous value.
                Phonecall call = getCall(number);
                if (call == null)
                    return;
                // ended runs before the end hooks, which read call.getDuration(). Example: RINGING
                // then IDLE goes to onMissedCall, while RINGING, OFFHOOK, IDLE goes to
                // onIncomingCallEnded.
                call.ended(context);
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    //Ring but no pickup-  a miss
                    onMissedCall(context, call);
                } else if (call.isIncoming()) {
                    onIncomingCallEnded(context, call);
                } else {
                    onOutgoingCallEnded(context, call);
                }
                // The call is dropped only after its hook has run, so a later broadcast for the
                // same number no longer finds it.
                ongoingcalls.remove(call);

                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                //Transition of ringing->offhook is the pickup of an incoming call
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    // An OFFHOOK after RINGING whose number is not tracked returns here and leaves
                    // lastState at RINGING.
                    Phonecall call2 = getCall(number);
                    if (call2 == null)
                        return;
                    call2.incomingCallAnswer();
                    callStartTime = System.currentTimeMillis();
                    onIncomingCallAnswered(context, call2);
                    // lastState becomes OFFHOOK below, so the hang-up that follows goes to
                    // onIncomingCallEnded, which sends the duration.
                    break;
                } else { //Started outgoing call
                    // Any OFFHOOK not preceded by RINGING counts as a new outgoing call.
                    callStartTime = System.currentTimeMillis();
                    Phonecall phonecall2 = new Phonecall();
                    // The number is savedNumber, set by the last NEW_OUTGOING_CALL or RINGING, not
                    // the number from this broadcast.
                    phonecall2.createFromPhone(context, false, savedNumber);
                    ongoingcalls.addElement(phonecall2);
                    onOutgoingCallStarted(context, phonecall2);
                }
                break;
        }
        // This is reached only for RINGING, IDLE with a tracked call, and OFFHOOK that answers a
        // tracked call or starts an outgoing one.
        lastState = state;
    }

    /**
     * Starts at IDLE, so the first OFFHOOK seen is treated as an outgoing call.
     */
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    private static long callStartTime;
    private static String savedNumber;
    private static String previous_state = null;


    protected final String CHANNEL_ID = "phoneNotification";
    protected final String channel_name = "Phone Call Notification";
    /**
     * High importance is passed to the notification channel that createNotification creates on API
     * 26 and later.
     */
    int importance = NotificationManager.IMPORTANCE_HIGH;

    protected void onIncomingCallEnded(Context ctx, Phonecall call) {
        // The black/white list is read again on each call end.
        BlackWhiteListTable blackWhiteListTable = new BlackWhiteListTable(ctx);
        // A black-listed number gets no duration update.
        if (blackWhiteListTable.getType(call.getPhoneNumber()) == BlackWhiteListTable.TYPE_BLACK) {
            return;
        }
        // PhonecallHistoryActivity receives "updateDuration" with the call id and duration and
        // stores them.
        Intent intent = new Intent(ctx, PhonecallHistoryActivity.class);
        intent.putExtra("command", "updateDuration");
        intent.putExtra("id", call.getId());
        intent.putExtra("duration", call.getDuration());
        // A receiver's context has no task of its own, so the activity starts in a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /**
     * Behaves like onIncomingCallEnded: black-listed numbers are skipped, and any other number
     * gets its duration sent.
     */
    protected void onOutgoingCallEnded(Context ctx, Phonecall call) {
        BlackWhiteListTable blackWhiteListTable = new BlackWhiteListTable(ctx);
        if (blackWhiteListTable.getType(call.getPhoneNumber()) == BlackWhiteListTable.TYPE_BLACK) {
            return;
        }
        Intent intent = new Intent(ctx, PhonecallHistoryActivity.class);
        intent.putExtra("command", "updateDuration");
        intent.putExtra("id", call.getId());
        intent.putExtra("duration", call.getDuration());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /**
     * Called when there is a new phone call
     *
     */
    protected void onIncomingCallReceived(Context ctx, Phonecall call) {
        Log.d(TAG, "onIncomingCallReceived");

        //blacklist & whitelist
        BlackWhiteListTable blackWhiteListTable = new BlackWhiteListTable(ctx);
        // A number in neither list shows a notification, a white-listed one opens the history
        // screen directly with "crea", and a black-listed one does nothing.
        int type = blackWhiteListTable.getType(call.getPhoneNumber());
        if (type == BlackWhiteListTable.TYPE_NONE) {
            createNotification(ctx, CHANNEL_ID, channel_name, importance, call);
        } else if (type == BlackWhiteListTable.TYPE_WHITE) {
            Intent intent = new Intent(ctx, PhonecallHistoryActivity.class);
            intent.putExtra("command", "crea");
            intent.putExtra("id", call.getId());
            // CLEAR_TOP closes any activities above an existing PhonecallHistoryActivity in its
            // task before it receives the intent.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        }
    }

    /**
     * Applies the same list rule as incoming calls: no list shows a notification, the white list
     * opens history with "crea", and the black list does nothing.
     */
    protected void onOutgoingCallStarted(Context ctx, Phonecall call) {
        Log.d(TAG, "onOutgoingCallStarted");

        //blacklist & whitelist
        BlackWhiteListTable blackWhiteListTable = new BlackWhiteListTable(ctx);
        int type = blackWhiteListTable.getType(call.getPhoneNumber());
        if (type == BlackWhiteListTable.TYPE_NONE) {
            createNotification(ctx, CHANNEL_ID, channel_name, importance, call);
        } else if (type == BlackWhiteListTable.TYPE_WHITE) {
            Intent intent = new Intent(ctx, PhonecallHistoryActivity.class);
            intent.putExtra("command", "crea");
            intent.putExtra("id", call.getId());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        }
    }


    // basic notification building
    public void createNotification(Context ctx, String CHANNEL_ID, String channel_name, int importance, Phonecall call){

        // The direction only chooses which title prefix is shown.
        String inout; //direzione della telefonata per la visualizzazione
        if (call.isIncoming())
            inout="IN";
        else
            inout="OUT";
        String phoneNumber = call.getPhoneNumber();
        String contactName = call.getContactDisplayName();

        //crea il pendingintent lista da attivare al tap del global
        Intent listIntent = new Intent(ctx, PhonecallHistoryActivity.class);
        listIntent.putExtra("command", "lista");
        // Masking to the low 28 bits gives a non-negative int, at most 268435455, so the +1 and +2
        // request codes below cannot overflow. The value also serves as the notification id.
        int idIntent=(int) (System.currentTimeMillis() & 0xfffffff);
        // Each PendingIntent needs its own request code, because intents for the same activity
        // that differ only in extras count as equal, and FLAG_UPDATE_CURRENT would then overwrite
        // one with the other.
        PendingIntent piActivity = PendingIntent.getActivity(ctx, idIntent, listIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        //crea il pendingintent ignora da attivare al tap del bottone ignora
        Intent ignoraIntent = new Intent(ctx, PhonecallHistoryActivity.class);
        ignoraIntent.putExtra("command", "ignora");
        ignoraIntent.putExtra("id", call.getId());
        ignoraIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent ignoraActivity = PendingIntent.getActivity(ctx, idIntent+1, ignoraIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        //crea il pendingintent crea da attivare al tap del bottone crea
        Intent creaIntent = new Intent(ctx, PhonecallHistoryActivity.class);
        creaIntent.putExtra("command", "crea");
        creaIntent.putExtra("id", call.getId());
        creaIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent creaActivity = PendingIntent.getActivity(ctx, idIntent+2, creaIntent, PendingIntent.FLAG_UPDATE_CURRENT);



        String title;
        if (inout.equals("IN"))
            title=ctx.getString(R.string.chiamata_da)+": "+contactName;
        else
            title=ctx.getString(R.string.chiamata_a)+": "+contactName;

        // setAutoCancel removes the notification when its body is tapped, which opens the "lista"
        // command.
        Notification.Builder builder = new Notification.Builder(ctx)
                .setContentTitle(title)
                .setContentText(phoneNumber+" " + BaseActivity.getDatePrintable(ctx,call.getCallStartTime()))
                .setSmallIcon(R.mipmap.ic_launcher) //small icon is the application icon
                .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(),R.drawable.ic_1)) //logo if portrait
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .addAction(R.drawable.ic_1, ctx.getString(R.string.crea_inbox), creaActivity)
                .addAction(R.drawable.ic_1, ctx.getString(R.string.ignora), ignoraActivity)
                .setContentIntent(piActivity)
                .setAutoCancel(true);
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; creating a channel again with the same id
        // keeps the existing one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 	{
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, channel_name, importance);
            notificationManager.createNotificationChannel(notificationChannel);
            builder.setChannelId(this.CHANNEL_ID);
        }
        // Using the time-based id means each call gets its own notification instead of replacing
        // the previous one.
        notificationManager.notify(idIntent, builder.build());

    }

    /**
     * Cancels every notification this app has posted, not only call notifications.
     */
    public static void clearNotification(Context ctx) {
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancelAll();
    }



    /**
     * Linear scan of ongoingcalls by exact string equality; a null phoneNumber matches nothing and
     * returns null.
     */
    protected Phonecall getCall(String phoneNumber){
        Enumeration<Phonecall> elements=ongoingcalls.elements();
        while(elements.hasMoreElements()) {
            Phonecall call = elements.nextElement();
            if (call!=null && call.getPhoneNumber()  != null && phoneNumber  != null)
                if (call.getPhoneNumber().equals(phoneNumber))
                    return call;
        }
        return null;
    }
}
