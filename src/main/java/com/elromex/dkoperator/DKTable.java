/*
 * Shared SQLiteOpenHelper for the table classes, all opening one database file at version 11.
 * Opening it the first time creates two tables: whiteblacklist for numbers and phonecall for call
 * records. A raised version makes onUpgrade rebuild both tables from scratch.
 */
package com.elromex.dkoperator;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

abstract public class DKTable extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "Elromex";

    private static final int DATABASE_VERSION = 11;

    public DKTable(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL( " CREATE TABLE whiteblacklist (" +
                "id  INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "number TEXT NOT NULL, " +
                "name TEXT NOT NULL," +
                "type INT NOT NULL" +  // 0 = white, 1 = black
                ");" );
        db.execSQL(" CREATE TABLE phonecall (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                " number TEXT NOT NULL," +
                " contactDisplayName TEXT NOT NULL," +
                " start LONG NOT NULL," +
                " duration LONG NOT NULL," +
                "inbox INTEGER NOT NULL," +
                " isincoming INTEGER NOT NULL);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any upgrade, whatever the old version, drops both tables and recreates them empty. All
        // stored numbers and call records are therefore lost whenever the version number grows.
        db.execSQL( "DROP TABLE IF EXISTS whiteblacklist");
        db.execSQL( "DROP TABLE IF EXISTS phonecall");
        this.onCreate(db);
    }
}
