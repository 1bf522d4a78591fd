/*
 * Creates the LOGS database with one LOG_TABLE table whose column names come from
 * LogContract.LogTable; LogContentProvider reaches the data through this helper.
 */
package com.belvaren.logs.upload;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LogDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "LOGS";
    /**
     * SQLiteOpenHelper calls onUpgrade only when this number exceeds the stored version, and
     * onUpgrade here does nothing.
     */
    private static final int DATABASE_VERSION      = 1;

    /**
     * IF NOT EXISTS leaves an existing table untouched. AUTOINCREMENT keeps _id values increasing,
     * so deleted ids are never handed out again.
     */
    private static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS LOG_TABLE ("
            + LogContract.LogTable._ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"
            + LogContract.LogTable.COLUMN_LEVEL+" INTEGER,"
            + LogContract.LogTable.COLUMN_TAG+" TEXT,"
            + LogContract.LogTable.COLUMN_MESSAGE+" TEXT,"
            + LogContract.LogTable.COLUMN_TIMESTAMP+" TIMESTAMP);";


    public LogDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(CREATE_TABLE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }
}
