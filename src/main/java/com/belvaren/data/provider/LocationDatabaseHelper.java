/*
 * Creates and migrates the location database, which holds one vessel_location table of latitude,
 * longitude, timestamp and source. The table declares no _id, so its rows carry only SQLite's
 * implicit rowid.
 */
package com.belvaren.data.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LocationDatabaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "LOCATION_DB";

    private static final int DB_VERSION = 2;
    
    private static final String CREATE_VESSEL_LOCATION_SQL = "CREATE TABLE vessel_location ("
            + "latitude TEXT,"
            + "longitude TEXT,"
            + "location_timestamp INTEGER,"
            + "source TEXT"
            +");";

    public LocationDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_VESSEL_LOCATION_SQL);
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        switch (oldVersion) {
            case 1:
                // Rows recorded under version 1 get NULL for source, since the column has no
                // default.
                db.execSQL("ALTER TABLE vessel_location ADD COLUMN source TEXT;");
                break;
        }
    }
}
