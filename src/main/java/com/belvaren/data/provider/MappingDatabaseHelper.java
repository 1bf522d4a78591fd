/*
 * Creates and migrates the mapping SQLite database, which has tables for markers, zones and fish
 * recommendation grids, at schema version 3. On first creation it can also absorb an older
 * standalone zone database. If that file exists, it attaches the file, copies its ZONE rows into
 * ZONE_TABLE and deletes it. It also removes an older marker database file. onUpgrade reuses
 * onCreate for version 1, so this migration and cleanup run there too, and the IF NOT EXISTS
 * clauses leave existing tables untouched.
 */
package com.belvaren.data.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.belvaren.CLSAApplication;
import com.belvaren.log.AppLogger;

import java.io.File;

public class MappingDatabaseHelper extends SQLiteOpenHelper
{
    public static final String TAG = "MappingDatabaseHelper";

    private static final String DATABASE_NAME = "MAPPING_DB";

    private static final String ZONE_DATABASE_NAME = "ZONE_DB";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version; onUpgrade has
     * steps only for old versions 1 and 2.
     */
    private static final int DATABASE_VERSION = 3;

    /**
     * AUTOINCREMENT keeps marker ids from being reused after deletes; coordinates are stored as
     * TEXT here, unlike the REAL columns of the fish table.
     */
    private static final String CREATE_MARKER_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
            + "MARKER_TABLE" + " ("
            + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "MARKER_TITLE" + " TEXT,"
            + "MARKER_DESCRIPTION" + " TEXT,"
            + "MARKER_ICON_KEY" + " TEXT,"
            + "MARKER_LATITUDE" + " TEXT,"
            + "MARKER_LONGITUDE" + " TEXT);";

    /**
     * The 17 columns and their order must match the older ZONE table, because onCreate copies it
     * by position with INSERT ... SELECT *.
     */
    private static final String CREATE_ZONE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
            + "ZONE_TABLE" + " ("
            + "_id" + " INTEGER PRIMARY KEY,"
            + "ZONE_ID" + " TEXT NOT NULL,"
            + "OBJECT_TYPE" + " TEXT NOT NULL,"
            + "NAME" + " TEXT ,"
            + "DESCRIPTION" + " TEXT ,"
            + "FAMILY" + " TEXT ,"
            + "REGION" + " TEXT ,"
            + "TYPE" + " TEXT  ,"
            + "POINT_OF_CONTACT" + " TEXT ,"
            + "CREATED_DATE" + " TEXT ,"
            + "EXPIRY_DATE" + " TEXT ,"
            + "MESSAGE_ENTERING" + " TEXT ,"
            + "MESSAGE_LEAVING" + " TEXT ,"
            + "MESSAGE_CROSSING" + " TEXT ,"
            + "COORDINATES" + " TEXT ,"
            + "VERSION" + " INTEGER ,"
            + "DISPLAYED" + " INTEGER"
            +");";

    private static final String CREATE_FISH_RECOMMENDATIONS_TABLE_SQL =
      "CREATE TABLE IF NOT EXISTS " + "FISH_RECOMMENDATIONS_TABLE" + " ("
        + "_id" + " INTEGER PRIMARY KEY,"
        + "TYPE" + " TEXT,"
        + "CREATION_DATE" + " INTEGER,"
        + "DAYS_FROM_CREATION_VALID" + " INTEGER,"
        + "LATITUDE" + " REAL,"
        + "LONGITUDE" + " REAL,"
        + "GRID_RESOLUTION" + " REAL,"
        + "GRID_ROWS" + " INTEGER,"
        + "GRID_COLUMNS" + " INTEGER,"
        + "SPECIES_CODE" + " TEXT,"
        + "ENCODED_GRID_ELEMENTS" + " TEXT"
        + ");";

    public MappingDatabaseHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase)
    {
        sqLiteDatabase.execSQL(CREATE_MARKER_TABLE_SQL);
        sqLiteDatabase.execSQL(CREATE_ZONE_TABLE_SQL);
        sqLiteDatabase.execSQL(CREATE_FISH_RECOMMENDATIONS_TABLE_SQL);

        File zone_database = CLSAApplication.getContext().getDatabasePath(ZONE_DATABASE_NAME);
        File enhancedMarkerDatabase = CLSAApplication.getContext().getDatabasePath("ENHANCED_MARKER_TABLE");

        // Try to Copy previous Zone Database to current one
        if(zone_database.exists())
        {
            try
            {
                String attachQuery = "ATTACH DATABASE '" + CLSAApplication.getContext().getDatabasePath(ZONE_DATABASE_NAME) + "' as " + "zonedb" + ";";
                // SQLiteOpenHelper runs onCreate inside a transaction, and SQLite refuses ATTACH
                // inside one. So the open transaction is committed first, which also commits the
                // three CREATE TABLE statements, and a fresh transaction wraps only the copy.
                sqLiteDatabase.setTransactionSuccessful();
                sqLiteDatabase.endTransaction();
                sqLiteDatabase.execSQL(attachQuery);
                sqLiteDatabase.beginTransaction();
                sqLiteDatabase.execSQL("INSERT INTO main." + "ZONE_TABLE" + " SELECT * FROM " + "zonedb" + "." + "ZONE" + ";");
                sqLiteDatabase.setTransactionSuccessful();
                sqLiteDatabase.endTransaction();
                sqLiteDatabase.execSQL("DETACH DATABASE " + "zonedb" + ";");
                // Reopens a transaction so that one still exists for SQLiteOpenHelper to end after
                // onCreate returns.
                sqLiteDatabase.beginTransaction();
                // Reached only when the copy succeeded, so a failed copy leaves the ZONE_DB file
                // on disk.
                CLSAApplication.getContext().deleteDatabase(ZONE_DATABASE_NAME);
            }
            catch(SQLiteException sqle)
            {
                AppLogger.error(TAG, "Not able to copy potential existing zone table to clone the contents.\n" + sqle);
                // The failure may come between an endTransaction and the next beginTransaction, so
                // a transaction is reopened here for the helper to end; a duplicate _id or a
                // column mismatch also lands here.
                if(!sqLiteDatabase.inTransaction())
                {
                    sqLiteDatabase.beginTransaction();
                }
            }
        }

        // Delete previous Enhanced Marker tool Database
        if(enhancedMarkerDatabase.exists())
        {
            CLSAApplication.getContext().deleteDatabase("ENHANCED_MARKER_TABLE");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion)
    {
        // There is no break after case 1. Version 1 drops the markers, reruns onCreate, which
        // already makes the fish table, and then hits the case 2 CREATE, which IF NOT EXISTS turns
        // into a no-op. Version 2 only adds the fish table.
        switch(oldVersion)
        {
            case 1:
            {
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + "MARKER_TABLE");
                onCreate(sqLiteDatabase);
            }

            case 2:
                sqLiteDatabase.execSQL(CREATE_FISH_RECOMMENDATIONS_TABLE_SQL);
        }
    }
}
