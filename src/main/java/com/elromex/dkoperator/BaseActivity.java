/*
 * Common base for the app's screens, combining three concerns. First, preferences kept in one
 * private SharedPreferences file. Second, runtime permission checks. Third, a local broadcast
 * receiver for the action "webAction", which DKFirebaseMessagingService sends. The receiver is
 * registered in onResume and removed in onPause, so only the activity currently in the foreground
 * reacts. Its "data" extra either logs the user off or opens another screen. A static helper
 * formats timestamps for display.
 */
package com.elromex.dkoperator;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BaseActivity extends AppCompatActivity {

    protected final String TAG = "BaseActivity";

    /**
     * Request code passed to ActivityCompat.requestPermissions, and matched in
     * onRequestPermissionsResult to recognise the reply to that request.
     */
    private final int REQUEST_MULTIPLE_PERMISSIONS_ID = 124;

    private IntentFilter mIntentFilter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIntentFilter = new IntentFilter("webAction");
    }


    @Override
    protected void onResume() {
        super.onResume();

        Log.e(TAG, "onResume");

        // Paired with the unregister in onPause, so each activity instance listens only while
        // resumed and broadcasts sent while it is paused do not reach it.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("webAction"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e(TAG, "onPause");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

    /**
     * Writes to the same preference file that getAppPreference and the logoff branch of the
     * receiver read. commit writes synchronously, so the value is stored before the method
     * returns.
     */
    protected void setAppPreference(String key, String value) {
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Returns defaultvalue when the key has never been stored or has been removed, as the logoff
     * branch does for login, password and azienda.
     */
    public String getAppPreference(String key, String defaultvalue) {
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        return sharedPref.getString(key, defaultvalue);
    }

    /**
     * Returns true only if every listed permission is granted, and stops at the first one that is
     * not. A null context or null array returns true without any check, and so does an empty list.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Only the "produzione" flavor asks for anything; other flavors return true at once. Only the
     * missing permissions are requested: for example, if READ_CONTACTS is granted and the other
     * three are not, the dialog asks for three. False means a request is now pending and its
     * answer arrives later through onRequestPermissionsResult.
     */
    protected boolean requestPermissions() {

        if (BuildConfig.FLAVOR.equals("produzione")) {
            String[] permissions = new String[]{
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.PROCESS_OUTGOING_CALLS,
                    Manifest.permission.READ_CALL_LOG
            };

            List<String> listPermissionsNeeded = new ArrayList<>();

            for (String p : permissions) {
                int result = ContextCompat.checkSelfPermission(this, p);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(p);
                }
            }

            if (!listPermissionsNeeded.isEmpty()) {
                ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_MULTIPLE_PERMISSIONS_ID);
                return false;
            }
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        if (requestCode == REQUEST_MULTIPLE_PERMISSIONS_ID) {
            if ((grantResults.length > 1) && (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                int secondResult = grantResults[1];
            }
        }
    }

    /**
     * The four checks are separate ifs, but the values are distinct, so at most one branch runs. A
     * null or unknown "data" value matches none, since equals is called on the literal.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(TAG, "onReceive");

            String action = intent.getAction();
            String data = intent.getStringExtra("data");
            if ("appLogoff".equals(data))
            {
                // The keys are removed and committed before LoginActivity is started, so the
                // stored credentials are already gone from the file by the time the login screen
                // opens.
                SharedPreferences prefs = context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                SharedPreferences.Editor setting = prefs.edit();
                setting.remove(getString(R.string.preference_login));
                setting.remove(getString(R.string.preference_password));
                setting.remove(getString(R.string.preference_azienda));
                setting.commit();

                Intent i = new Intent(context, LoginActivity.class);
                startActivity(i);
            }
            if ("appCallHistory".equals(data))
            {
                Intent i = new Intent(context, PhonecallHistoryActivity.class);
                startActivity(i);
            }
            if ("appBlacklist".equals(data))
            {
                Intent i = new Intent(context, BlacklistActivity.class);
                startActivity(i);
            }
            if ("appSetup".equals(data))
            {
                Intent i = new Intent(context, SetupActivity.class);
                startActivity(i);
            }
        }

    };

    /**
     * time is in milliseconds since the epoch, as java.util.Date expects; zero or negative yields
     * an empty string. The pattern comes from the date_format string resource, and a new formatter
     * is built on each call.
     */
    static public String getDatePrintable(Context context, long time) {
        if (0 >= time) return "";
        SimpleDateFormat ts = new SimpleDateFormat(context.getString(R.string.date_format));
        return ts.format(new Date(time));
    }

}
