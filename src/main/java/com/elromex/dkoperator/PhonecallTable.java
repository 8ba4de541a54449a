/*
 * Reads and writes the phonecall SQLite table through DKTable's getWritableDatabase. New rows get
 * inbox -1, meaning not yet linked, and updateInboxId later sets the link. loadList shows only
 * unlinked rows, newest first, while getCallWithDurationInbox returns one linked row that has a
 * positive duration. The isincoming column is inverted: 0 means incoming and 1 outgoing. The
 * SELECT * readers take columns by position as id, number, name, start, duration, inbox and
 * isincoming, so the table's column order must match.
 */
package com.elromex.dkoperator;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class PhonecallTable extends DKTable {
    private static final String TABLE_NAME = "phonecall";

    public static final String KEY_ID = "id";
    public static final String KEY_NUMBER = "number";
    public static final String KEY_START = "start";
    public static final String KEY_NAME = "contactDisplayName";
    public static final String KEY_DURATION = "duration";
    public static final String KEY_ISINCOMING = "isincoming";
    public static final String KEY_IDINBOX = "inbox";

    private SQLiteDatabase db = null;

    public PhonecallTable(Context context) {
        super(context);
    }

    /**
     * A null number is stored as an empty string and a null name as the "number not recognised"
     * resource text. The result is the new row id, and SQLite insert gives -1 on failure.
     */
    public int createInsert(Context cx,String number,String contactDisplayName,
                            long start, boolean isIncoming, int duration ){
        db=getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        if (number==null)
            contentValues.put(KEY_NUMBER,"");
        else contentValues.put(KEY_NUMBER, number);
        if (contactDisplayName==null)
            contentValues.put(KEY_NAME,cx.getString(R.string.numero_non_riconosciuto));
        else contentValues.put(KEY_NAME, contactDisplayName);
        contentValues.put(KEY_START,start);
        contentValues.put(KEY_DURATION,duration);
        contentValues.put(KEY_IDINBOX,-1);
        // The inversion here is undone by the readers, which treat 0 as incoming.
        if (isIncoming)
            contentValues.put(KEY_ISINCOMING,0);
        else
            contentValues.put(KEY_ISINCOMING,1);
        return (int) db.insert(TABLE_NAME, null, contentValues);
    }


    public Phonecall getCall(String number,long start){
        db=getWritableDatabase();
        // The number is bound as a parameter and start is inlined as a literal. String.valueOf
        // turns a null number into the text "null", which does not match the empty string
        // createInsert stores for a null number.
        String query = "SELECT * FROM "+TABLE_NAME+" WHERE "+KEY_NUMBER+"= ? AND "+KEY_START+"="+start;
        Cursor cursor = db.rawQuery(query,new String[]{String.valueOf(number)});
        // Only the first matching row is returned, and no match returns null.
        if (cursor.moveToFirst())
        {
            Phonecall phonecall=new Phonecall();
            int id=cursor.getInt(0);
            String contactname=cursor.getString(2);
            int duration=cursor.getInt(4);
            boolean isincoming=(cursor.getInt(6)==0);
            int inbox= cursor.getInt(5);
            // The returned call carries the number and start passed in, not the values read from
            // the row.
            phonecall.createFromDb(id,number,contactname ,start,duration, isincoming,inbox);
            cursor.close();
            return phonecall;
        }
        else {
            cursor.close();
            return null;
        }
    }

    public Phonecall getCallFromId(int _id){
        db=getWritableDatabase();
        // Returns null when no row has this id.
        String query = "SELECT * FROM "+TABLE_NAME+" WHERE "+KEY_ID+"= '"+_id+"'";
        Cursor cursor = db.rawQuery(query,null);
        if (cursor.moveToFirst())
        {
            Phonecall phonecall=new Phonecall();
            String number=cursor.getString(1);
            String cName=cursor.getString(2);
            long start=cursor.getLong(3);
            int duration=cursor.getInt(4);
            int inbox=cursor.getInt(5);
            boolean isIncoming=(cursor.getInt(6)==0);
            phonecall.createFromDb(_id,number,cName ,start,duration,isIncoming,inbox);
            cursor.close();
            return phonecall;
        }
        else {
            cursor.close();
            return null;
        }
    }

    public Phonecall getCallWithDurationInbox(){

        db=getWritableDatabase();

        // Selects rows that have both a recorded duration and an inbox link. Without ORDER BY,
        // which of several such rows comes first is not defined.
        String query = "SELECT * FROM "+TABLE_NAME+" WHERE "+KEY_DURATION+">0 AND "+KEY_IDINBOX+" >0";
        Cursor cursor = db.rawQuery(query,null);
        if (cursor.moveToFirst())
        {
            Phonecall phonecall=new Phonecall();
            int id=cursor.getInt(0);
            String number=cursor.getString(1);
            String cName=cursor.getString(2);
            long start=cursor.getLong(3);
            int duration=cursor.getInt(4);
            int inbox=cursor.getInt(5);
            boolean isIncoming=(cursor.getInt(6)==0);
            phonecall.createFromDb(id,number,cName ,start,duration,isIncoming,inbox);
            cursor.close();
            return phonecall;
        }
        else {
            cursor.close();
            return null;
        }
    }

    public int deleteRow(int id) {
        db=getWritableDatabase();
        // Returns the number of rows deleted, 0 if the id is absent.
        return db.delete(TABLE_NAME, KEY_ID+"="+id, null);
    }

    public int deleteNumber(String number) {
        db=getWritableDatabase();
        // LIKE treats % and _ in the number as wildcards and ignores ASCII case, so it can delete
        // more than exact matches.
        return db.delete(TABLE_NAME, KEY_NUMBER+" LIKE ?", new String[]{String.valueOf(number)});
    }

    /**
     * An id with no row makes this a silent no-op.
     */
    public void updateDuration(int id, long duration){
        db=getWritableDatabase();
        ContentValues updatedValues = new ContentValues();
        updatedValues.put(KEY_DURATION, duration);
        this.db.update(TABLE_NAME, updatedValues, KEY_ID+"="+id,null);
    }

    public void updateInboxId(int id, int inboxId){
        db=getWritableDatabase();
        ContentValues updatedValues = new ContentValues();
        updatedValues.put(KEY_IDINBOX, inboxId);
        this.db.update(TABLE_NAME, updatedValues, KEY_ID+"="+id,null);
    }

    /**
     * The explicit column list leaves out inbox, so isincoming is at index 5 here rather than 6.
     * Every item starts unchecked with inbox -1.
     */
    public ArrayList<PhonecallItem> loadList() {

        ArrayList<PhonecallItem> phones=new ArrayList<PhonecallItem> ();
        db=getWritableDatabase();

        Cursor cursor = db.rawQuery("SELECT "+ KEY_ID +", "+KEY_NUMBER+", "+
                KEY_NAME+", "+
                KEY_START+", "+
                KEY_DURATION +", "+
                KEY_ISINCOMING+
                " FROM "+TABLE_NAME+" WHERE "+
                KEY_IDINBOX+"=-1 ORDER BY "+KEY_START+ " DESC", null);

        // An empty result gives an empty list, never null.
        if (cursor != null && cursor.getCount()>0  && cursor.moveToFirst()) {
            do {
                PhonecallItem phonecall = new PhonecallItem();
                phonecall.setChecked(false);
                int id = cursor.getInt(0);
                String number = cursor.getString(1);
                String cName = cursor.getString(2);
                long start = cursor.getLong(3);
                int duration = cursor.getInt(4);
                boolean isIncoming = (cursor.getInt(5) == 0);
                phonecall.createFromDb(id, number, cName, start, duration, isIncoming, -1);
                phones.add(phonecall);
            }while(cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        return phones;
    }

}
