/*
 * Defines the SQLite schema of the alert database: a table of started alerts, a table of end or
 * cancel records that each point at a started alert through a foreign key, and a table of alert
 * types. The helper turns on foreign key enforcement each time a connection is configured. When
 * the database is first made, it creates all three tables and then passes the open database to
 * AlertDb.
 */
package com.belvaren.data.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belvaren.alert.db.AlertDb;

public class AlertDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Kept so that onCreate can pass it to AlertDb along with the database.
     */
    private Context context;

    private static final String DB_NAME = "ALERT_DB";

    private static final int DB_VERSION = 1;

    private static final String CREATE_ALERT_START_SQL = "CREATE TABLE ALERT_START("+
            "_id INTEGER PRIMARY KEY, " +
            "MESSAGE_TYPE INTEGER, " +
            "ALERT_TYPE TEXT NOT NULL, " +
            "CONTACT_NAME TEXT, " +
            "EMAIL_TO TEXT, " +
            "PHONE_TO TEXT, " +
            "DATE_SENT_TO_SATELLITE INTEGER, " +
            "DATE_RECEIVED_BE_ACK INTEGER, " +
            "LATITUDE TEXT, " +
            "LONGITUDE TEXT, " +
            "SILENT_ALERT INTEGER, " +
            "CLIENT_ID INTEGER, " +
            "CM_ID INTEGER, " +
            "ALERT_STATUS INTEGER" +
            ");";

    private static final String CREATE_ALERT_END_CANCEL_SQL = "CREATE TABLE ALERT_END_CANCEL("+
             "_id INTEGER PRIMARY KEY, " +
             "ALERT_START_REF INTEGER NOT NULL, " +
             "MESSAGE_TYPE INTEGER, " +
             "DATE_SENT_TO_SATELLITE INTEGER, " +
             "DATE_RECEIVED_BE_ACK INTEGER, " +
             "LATITUDE TEXT, " +
             "LONGITUDE TEXT, " +
             "SILENT_ALERT INTEGER, " +
             "CLIENT_ID INTEGER, " +
             "CM_ID INTEGER, " +
             "ALERT_STATUS INTEGER, " +
             " FOREIGN KEY(ALERT_START_REF) " +
                                "REFERENCES ALERT_START(_id)" +
                                 ");";

    private static final String CREATE_ALERT_TYPE_SQL = "CREATE TABLE ALERT_TYPE(" +
            "_id INTEGER PRIMARY KEY, " +
            "TYPE TEXT NOT NULL, " +
            "LOCKED INTEGER NOT NULL, " +
            "CATEGORY INTEGER NOT NULL" +
            ");";

    public AlertDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

     @Override
     public void onConfigure(SQLiteDatabase sqLiteDatabase) {
         // SQLite enforces foreign keys per connection and leaves them off by default, so this
         // must run on every open. With it on, an ALERT_END_CANCEL row whose ALERT_START_REF
         // matches no ALERT_START _id is rejected.
         sqLiteDatabase.setForeignKeyConstraintsEnabled(true);
     }

    @Override
    public void onCreate(SQLiteDatabase db) {
         // SQLiteOpenHelper runs onCreate in one transaction, so if any CREATE or the default
         // insert throws, no partial schema is left behind.
         db.execSQL(CREATE_ALERT_START_SQL);
        db.execSQL(CREATE_ALERT_END_CANCEL_SQL);
        db.execSQL(CREATE_ALERT_TYPE_SQL);
        AlertDb.insertDefaultAlertTypesIntoDatabase(context,db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
}
