/*
 * Models one phone call (number, contact name, start time, duration and direction), built either
 * from stored values by createFromDb or live by createFromPhone, which saves it through
 * PhonecallTable and keeps the returned id. Conversation time starts at creation for outgoing
 * calls and at incomingCallAnswer for incoming ones. ended turns that start into a duration and
 * writes it back under the same id, so createFromPhone has to run before ended. Contact names come
 * from the platform contacts lookup in getContactDisplayNameByNumber.
 */
package com.elromex.dkoperator;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;

public class Phonecall {

    protected long callStartTime;
    protected long duration;
    private int id;
    private String phoneNumber;
    private String contactDisplayName;
    private boolean isIncoming;
    /**
     * Start of the conversation in epoch milliseconds; 0 means it never started, and ended then
     * records a duration of 0.
     */
    private long startConversationTime;
    private int idInbox;

    private int lastState = TelephonyManager.CALL_STATE_IDLE;
    protected final static String TAG = "PhoneCall";

    public void createFromDb(int id, String phoneNumber, String contactDisplayName, long callStartTime, int duration, boolean isIncoming, int idInbox) {
        this.id = id;
        this.phoneNumber = phoneNumber;
        this.contactDisplayName = contactDisplayName;
        this.callStartTime = callStartTime;
        this.duration = duration;
        this.isIncoming = isIncoming;
        this.idInbox = idInbox;
    }

    public void createFromPhone(Context context, boolean isIncoming, String phoneNumber)    {
        // Stays -1 if createInsert below throws, and ended later looks up the call by that -1.
        this.id = -1;
        this.isIncoming = isIncoming;
        this.phoneNumber = phoneNumber;
        this.callStartTime = System.currentTimeMillis();
        this.contactDisplayName = Phonecall.getContactDisplayNameByNumber(context, phoneNumber);

        this.startConversationTime = 0;
        this.idInbox = -1;

        // Outgoing calls count conversation from the moment of creation; incoming calls wait until
        // incomingCallAnswer sets the start.
        if (!isIncoming) {
            startConversationTime = this.callStartTime;
        }

        PhonecallTable pt = new PhonecallTable(context);

        try {
            // The exception is only logged, so the object is still usable but keeps id -1.
            this.id = pt.createInsert(context, phoneNumber, this.contactDisplayName, this.callStartTime, isIncoming, 0);
        }
        catch(Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }

    }



    public int getId() {
        return this.id;
    }
    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public long getDuration() {
        return this.duration;
    }

    public long getCallStartTime() {
        return callStartTime;
    }

    public String getContactDisplayName() {
        return contactDisplayName;
    }

    public boolean isIncoming() {
        return isIncoming;
    }

    public int getIdInbox() { return this.idInbox; }

    public void incomingCallAnswer() {
        // Outgoing calls return here, so their start stays at the creation time.
        if (!isIncoming) return;

        this.startConversationTime = System.currentTimeMillis();
    }

    public void ended(Context context)  {

        // Example: answered at 10000 ms and ended at 70000 ms gives a duration of 60000 ms; an
        // unanswered incoming call gives 0.
        if (startConversationTime == 0)    {
            this.duration = 0;
        }

        else {
            this.duration = System.currentTimeMillis() - startConversationTime;
        }

        PhonecallTable pt = new PhonecallTable(context);

        // When the lookup returns null, nothing is written to the database and the duration stays
        // only in this object.
        Phonecall pc = pt.getCallFromId(this.id);

        if (pc == null) {
            return;
        }

        pc.setDuration(this.duration);

        //aggiorno anche in db
        pt.updateDuration(this.id, this.duration);
    }

    public void setDuration(long duration)  {
        this.duration = duration;
    }

    public static String getContactDisplayNameByNumber(Context context, String number)
    {
        // The number is URL-encoded so that characters such as + or # stay inside a single path
        // segment of the lookup URI.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        String name;

        Cursor contactLookup = context.getContentResolver().query(uri, new String[] { BaseColumns._ID,
                ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);


        try {

            // Only the first matching contact is used; a null cursor or no rows falls back to a
            // string resource.
            if (contactLookup != null && contactLookup.getCount() > 0)    {
                contactLookup.moveToNext();
                name = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            }
            else {
                name = context.getString(R.string.numero_non_riconosciuto);
            }
        }
        finally {
            // Closing in finally releases the cursor even if reading the column throws.
            if (contactLookup != null) {
                contactLookup.close();
            }
        }

        return name;
    }

}
