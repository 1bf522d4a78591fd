/*
 * Creates the email database with one EMAIL_TABLE of message fields and status, adding demo emails
 * when demo mode is available. A version 1 database is migrated by adding the
 * CHANNEL_STRATEGY_TYPE column.
 */
package com.belvaren.data.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belvaren.util.DemoMode;

public class EmailDatabaseHelper extends SQLiteOpenHelper {

    public static final String DB_NAME = "EMAIL_DB";

    private static final int DB_VERSION = 2;

    public EmailDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE EMAIL_TABLE" +
                "(_id INTEGER PRIMARY KEY, " +
                "EMAIL_BODY TEXT, " +
                "EMAIL_CC TEXT, " +
                "EMAIL_FROM TEXT, " +
                "EMAIL_SUBJECT TEXT, " +
                "EMAIL_TO TEXT, " +
                "EMAIL_DATE DATETIME, " +
                "CLIENT_ID INT, " +
                "CM_ID INT, " +
                "EMAIL_STATUS INT, " +
                "CHANNEL_STRATEGY_TYPE INT" +
                ");");

        if (DemoMode.isDemoAvailable()) {
            DemoMode.insertSampleEmails(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An exact match on 1 covers the only older version. Rows kept from version 1 get NULL in
        // the added column, since it has no default.
        if (oldVersion == 1) {
            db.execSQL("ALTER TABLE EMAIL_TABLE ADD COLUMN CHANNEL_STRATEGY_TYPE INT;");
        }
    }
}
