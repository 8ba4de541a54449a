/*
 * Data access for the whiteblacklist table that DKTable creates. Each row pairs a phone number and
 * a name with type 0 (white) or 1 (black). Every method opens the writable database through the
 * helper and keeps it in db. Rows are added with createInsert and removed by number with delete.
 * getType classifies a single number, and the two load methods fill a list adapter with one type's
 * entries.
 */
package com.elromex.dkoperator;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class BlackWhiteListTable extends DKTable {

    private final static String TABLE_NAME = "whiteblacklist";
    public final static String KEY_ID = "id";
    public final static String KEY_NUMBER = "number";
    public final static String KEY_NAME = "name";
    public final static String KEY_TYPE = "type";

    /**
     * Returned by getType when no row holds the number; it is never written to the table.
     */
    public final static int TYPE_NONE = -1;
    public final static int TYPE_WHITE = 0;
    public final static int TYPE_BLACK = 1;

    private SQLiteDatabase db = null;

    public BlackWhiteListTable(Context context) {
        super(context);
    }

    /**
     * Returns the new row id, or -1 if SQLiteDatabase.insert fails. Nothing checks for an existing
     * row, so the same number can be stored several times or under both types.
     */
    public long createInsert(String number, String name, int tipo) {
        db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_NUMBER, number);
        values.put(KEY_NAME, name);
        values.put(KEY_TYPE, tipo);
        return db.insert(TABLE_NAME, null, values);
    }

    /**
     * Removes every row with this number, whatever its type, and returns how many rows were
     * deleted.
     */
    public long delete(String number) {

        db = getWritableDatabase();
        return db.delete(TABLE_NAME, KEY_NUMBER + "= ?", new String[]{number});
    }

    /**
     * If a number has several rows, the type of the first row the query returns is used. The
     * cursor is closed in finally on both return paths.
     */
    public int getType(String number) {
        db = getWritableDatabase();

        String select = "SELECT "+KEY_TYPE+" FROM " + TABLE_NAME + " WHERE " + KEY_NUMBER + "= ?";
        Cursor cursor = db.rawQuery(select, new String[]{number});
        try {
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
            return BlackWhiteListTable.TYPE_NONE;
        } finally {
            cursor.close();
        }
    }


    /**
     * Appends each black row to the adapter in cursor order, without clearing it first;
     * updatedData in the tab clears it. BlackWhiteListItem receives the name (column 1) before the
     * number (column 0). Returns true only when at least one row was added.
     */
    public boolean loadBlackList(BlacklistTabBlackAdapter adapter) {
        db = getWritableDatabase();

        Cursor c = db.rawQuery("SELECT " + KEY_NUMBER + ", " + KEY_NAME + " FROM " + TABLE_NAME + " WHERE " + KEY_TYPE + "= '" + TYPE_BLACK + "'", null);
        if (c != null && c.getCount() > 0) {
            if (c.moveToFirst()) {
                do {
                    BlackWhiteListItem item = new BlackWhiteListItem(c.getString(1), c.getString(0), TYPE_BLACK);
                    adapter.add(item);
                } while (c.moveToNext());
                c.close();
                return true;
            }
        }
        if (c != null) c.close();
        return false;
    }

    /**
     * Same as loadBlackList, but selects type 0 rows and builds items marked TYPE_WHITE.
     */
    public boolean loadWhiteList(BlacklistTabWhiteAdapter adapter) {
        db = getWritableDatabase();

        Cursor c = db.rawQuery("SELECT " + KEY_NUMBER + ", " + KEY_NAME + " FROM " + TABLE_NAME + " WHERE " + KEY_TYPE + "= '" + TYPE_WHITE + "'", null);

        if (c != null && c.getCount() > 0) {
            if (c.moveToFirst()) {
                do {
                    BlackWhiteListItem item = new BlackWhiteListItem(c.getString(1), c.getString(0), TYPE_WHITE);
                    adapter.add(item);
                } while (c.moveToNext());
                c.close();
                return true;
            }
        }
        if (c != null) c.close();
        return false;
    }
}
