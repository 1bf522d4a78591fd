/*
 * Creates and migrates the contact database, whose single CONTACT table holds uniquely named
 * contacts with emergency and quick-alert flags. A fresh database gets the current table, the
 * support contact and, when demo mode is available, sample contacts. A version 1 database is
 * brought up to date by adding the two flag columns.
 */
package com.belvaren.data.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.VisibleForTesting;

import com.belvaren.alert.db.ContactDbUtil;
import com.belvaren.util.DemoMode;

public class ContactDatabaseHelper extends SQLiteOpenHelper {

     private Context context;

    private static final String DB_NAME = "CONTACT_DB";

    @VisibleForTesting(otherwise = 3)
    public static final int DB_VERSION = 2;

    private static final String CREATE_CONTACT_SQL = "CREATE TABLE CONTACT (" +
            "_id INTEGER PRIMARY KEY," +
            "NAME STRING UNIQUE NOT NULL," +
            "EMAIL TEXT," +
            "PHONE_NUMBER TEXT," +
             "EMERGENCY_CONTACT INTEGER NOT NULL DEFAULT 0" +
            ", QUICK_ALERT_CONTACT INTEGER NOT NULL DEFAULT 0" +
            ");";

    private static final String ALTER_EMERGENCY_CONTACT_SQL = "ALTER TABLE CONTACT"
            + " ADD COLUMN EMERGENCY_CONTACT INTEGER NOT NULL DEFAULT 0";

    private static final String ALTER_QUICK_ALERT_CONTACT_SQL = "ALTER TABLE CONTACT"
            + " ADD COLUMN QUICK_ALERT_CONTACT INTEGER NOT NULL DEFAULT 0";

    public ContactDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    /**
     * Lets tests open a database under another name with the same schema and version.
     */
    @VisibleForTesting
    public ContactDatabaseHelper(Context context, String dbName, boolean dataEncrypted) {
        super(context, dbName, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_CONTACT_SQL);
        ContactDbUtil.insertSupportContact(db);

        if (DemoMode.isDemoAvailable()) {
            DemoMode.insertSampleContacts(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Both added columns have DEFAULT 0, so every existing contact starts with both flags
        // cleared. New databases already get these columns from CREATE_CONTACT_SQL and never run
        // this step.
        if(oldVersion<2){
            db.execSQL(ALTER_EMERGENCY_CONTACT_SQL);
            db.execSQL(ALTER_QUICK_ALERT_CONTACT_SQL);
        }
    }
}
