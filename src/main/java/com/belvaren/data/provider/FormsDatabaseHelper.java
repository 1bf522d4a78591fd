package com.belvaren.data.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.VisibleForTesting;

/**
 * Owns FORMS_DB and its FORM_SUBMISSIONS table. FORM_ID is UNIQUE, so one row exists per form.
 */
public class FormsDatabaseHelper extends SQLiteOpenHelper {

    public static final String DB_NAME = "FORMS_DB";

    private static final String CREATE_FORM_SUBMISSIONS_SQL = "CREATE TABLE FORM_SUBMISSIONS (" +
                    "_id INTEGER PRIMARY KEY," +
                    "FORM_ID INTEGER UNIQUE NOT NULL," +
                    "SUBMISSIONS_NAME TEXT," +
                    "SUBMISSIONS_SUBMISSION_DATE INTEGER," +
                    "SUBMISSIONS_CLIENT_REQUEST_ID INTEGER," +
                    "SUBMISSIONS_CM_REQUEST_ID INTEGER," +
                    "PROCESSED_FILE_PATH TEXT," +
                    "ERROR_MESSAGE TEXT," +
                    "SUBMISSIONS_STATUS INTEGER," +
                    "DISPLAY_ARCHIVE INTEGER DEFAULT 0," +
                    "PROCESSED_STRING TEXT," +
                    "SEQUENCE_NUMBER TEXT," +
                    "CHANNEL_STRATEGY_TYPE INT" +
                    ");";

    @VisibleForTesting(otherwise = 3)
    public static final int DB_VERSION = 8;

    public FormsDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @VisibleForTesting
    public FormsDatabaseHelper(Context context, String dbName) {
        super(context, dbName, null, DB_VERSION);
    }

    /**
     * Recreates FORM_SUBMISSIONS from the current CREATE statement. INSERT ... SELECT copies by
     * column name, so the old table must have every column of the current schema.
     */
    private void rebuildTable(SQLiteDatabase db) {
        String original = "FORM_SUBMISSIONS";
        String temp = original + "_temp";

        //create our operation SQL
        String tempCreateSQL = CREATE_FORM_SUBMISSIONS_SQL.replace(original, temp);

        //enter a transaction to rebuild this table
        db.beginTransaction();
        try {
            //create a temp table with the current schema
            db.execSQL(tempCreateSQL);

            //insert old data to new table
            String columns = "_id,FORM_ID,SUBMISSIONS_NAME,SUBMISSIONS_SUBMISSION_DATE,SUBMISSIONS_CLIENT_REQUEST_ID,SUBMISSIONS_CM_REQUEST_ID,PROCESSED_FILE_PATH,ERROR_MESSAGE,SUBMISSIONS_STATUS,DISPLAY_ARCHIVE,PROCESSED_STRING,SEQUENCE_NUMBER,CHANNEL_STRATEGY_TYPE";
            db.execSQL("INSERT INTO "+ temp + " (" + columns + ") SELECT " + columns + " FROM " + original);

            //drop old table
            db.execSQL("DROP TABLE IF EXISTS "+ original);

            //rename temp to the original table
            db.execSQL("ALTER TABLE " + temp + " RENAME TO " + original);

            //commit the rebuild
            db.setTransactionSuccessful();
        } finally {
            // Without setTransactionSuccessful, ending the transaction rolls back, and the
            // original table stays in place.
            db.endTransaction();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_FORM_SUBMISSIONS_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // cases fall through so every later migration step is applied too
        switch (oldVersion) {
            case 1:
                db.execSQL("ALTER TABLE FORM_SUBMISSIONS ADD COLUMN ERROR_MESSAGE TEXT;");
            case 2:
                db.execSQL("ALTER TABLE FORM_SUBMISSIONS ADD COLUMN PROCESSED_STRING TEXT;");
            case 3:
            case 4:
                db.execSQL("ALTER TABLE FORM_SUBMISSIONS ADD COLUMN DISPLAY_ARCHIVE INTEGER DEFAULT 0;");
            case 5:
                db.execSQL("ALTER TABLE FORM_SUBMISSIONS ADD COLUMN SEQUENCE_NUMBER TEXT;");
            case 6:
                db.execSQL("ALTER TABLE FORM_SUBMISSIONS ADD COLUMN CHANNEL_STRATEGY_TYPE INT;");
            // Nothing is left to add, but the break still leads to the rebuild.
            case 7:
                break;
            default:
                // Any version not listed returns without a rebuild.
                return;
        }

        // Runs after every ALTER step, so the copy sees all the added columns.
        rebuildTable(db);
    }
}
