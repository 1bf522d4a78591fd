/*
 * Creates the on-device SQLite database that stores the FES Inbox, Outbox, Status and
 * BroadcastLogs tables, using the table and column names from FesContract. SQLiteOpenHelper calls
 * onCreate once, when the database file is first opened, and onUpgrade when the stored version is
 * lower than DATABASE_VERSION.
 */
package com.belvaren.fes.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * DB helper class that creates the FES database tables.
 */
public class FesDbHelper extends SQLiteOpenHelper {


    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade on existing installs; onUpgrade as
     * written leaves the existing tables untouched, so new tables or columns would not appear
     * there.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * File name of the database in the app's private database directory; changing it starts an
     * empty database and leaves the old file behind.
     */
    private static final String DATABASE_NAME = "FES_DB";


    /**
     * SQL statement to create the Outbox table
     */
    private static final String CREATE_OUTBOX_TABLE = "CREATE TABLE IF NOT EXISTS " + FesContract.OutboxColumns.TABLE_NAME + " ("
            + FesContract.OutboxColumns._ID + " INTEGER PRIMARY KEY,"
            + FesContract.OutboxColumns.UUID + " TEXT,"
            + FesContract.OutboxColumns.CMID + " INTEGER,"
            + FesContract.OutboxColumns.FILE_PATH + " TEXT,"
            + FesContract.OutboxColumns.STATUS + " INTEGER,"
            + FesContract.OutboxColumns.ERROR_MSG + " TEXT,"
            + FesContract.OutboxColumns.TRANSMISSION_DATE + " INTEGER NOT NULL DEFAULT 0,"
            + FesContract.OutboxColumns.CREATION_DATE + " INTEGER NOT NULL DEFAULT 0"
            + ");";


    /**
     * SQL statement to create the Inbox table
     */
    private static final String CREATE_INBOX_TABLE = "CREATE TABLE IF NOT EXISTS " + FesContract.InboxColumns.TABLE_NAME + " ("
            + FesContract.InboxColumns._ID + " INTEGER PRIMARY KEY,"
            + FesContract.InboxColumns.UUID + " TEXT,"
            + FesContract.InboxColumns.FILE_PATH + " TEXT,"
            + FesContract.InboxColumns.DATE_RECEIVED + " INTEGER NOT NULL DEFAULT 0"
            + ");";


    /**
     * Every Status column apart from _id is NOT NULL, so a row missing latitude, longitude,
     * status, RSSI or either data value is rejected by SQLite; only Creation_Date falls back to 0.
     */
    private static final String CREATE_STATUS_TABLE = "CREATE TABLE IF NOT EXISTS " + FesContract.StatusColumns.TABLE_NAME + " ("
            + FesContract.StatusColumns._ID + " INTEGER PRIMARY KEY,"
            + FesContract.StatusColumns.IRIDIUM_STATUS + " TEXT NOT NULL,"
            + FesContract.StatusColumns.LATITUDE + " TEXT NOT NULL,"
            + FesContract.StatusColumns.LONGITUDE + " TEXT NOT NULL,"
            + FesContract.StatusColumns.RSSI + " INTEGER NOT NULL,"
            + FesContract.StatusColumns.INBOUND_DATA + " TEXT NOT NULL,"
            + FesContract.StatusColumns.OUTBOUND_DATA + " TEXT NOT NULL,"
            + FesContract.StatusColumns.CREATION_DATE + " INTEGER NOT NULL DEFAULT 0"
            + ");";



    /**
     * SQL command for creating the broadcast log table.
     */
    private static final String CREATE_BROADCAST_LOGS_TABLE = "CREATE TABLE IF NOT EXISTS " + FesContract.BroadcastLogsColumns.TABLE_NAME + " ("
            + FesContract.BroadcastLogsColumns._ID + " INTEGER PRIMARY KEY,"
            + FesContract.BroadcastLogsColumns.CATEGORY + " TEXT,"
            + FesContract.BroadcastLogsColumns.TYPE + " INTEGER,"
            + FesContract.BroadcastLogsColumns.ENTRY_ID + " INTEGER,"
            + FesContract.BroadcastLogsColumns.DATE_SENT + " INTEGER"
            + ");";


    /**
     * Passing a null CursorFactory makes the framework use its default cursors.
     */
    public FesDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // tables
        db.execSQL(CREATE_INBOX_TABLE);
        // The Outbox dates default to 0 when not supplied, which is the value FesRepository's
        // lookups treat as an unset date.
        db.execSQL(CREATE_OUTBOX_TABLE);
        db.execSQL(CREATE_STATUS_TABLE);
        db.execSQL(CREATE_BROADCAST_LOGS_TABLE);

    }


    /**
     * Called only when DATABASE_VERSION is higher than the version stored in the database file;
     * the empty body keeps the schema as it already is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // nothing to upgrade yet
    }


}
