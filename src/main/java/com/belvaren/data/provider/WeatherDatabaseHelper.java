/*
 * Creates and migrates the weather SQLite database at schema version 3, holding weather report
 * requests and forecast zones, with table and column names taken from WeatherContract. A new
 * database gets both tables with every column, plus sample weather rows when demo mode is
 * available. Older databases instead gain, through onUpgrade, the columns added since their
 * version.
 */
package com.belvaren.data.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belvaren.db.contract.WeatherContract;
import com.belvaren.util.DemoMode;

public class WeatherDatabaseHelper extends SQLiteOpenHelper
{
    public static final String DATABASE_NAME = "WEATHER_DB";
    private static final int DATABASE_VERSION = 3;

    /**
     * This has no IF NOT EXISTS, so running it against an existing table throws; SQLiteOpenHelper
     * calls onCreate only for a database with no stored version.
     */
    private static final String CREATE_WEATHER_TABLE_SQL = "CREATE TABLE "
            + WeatherContract.WeatherEntry.TABLE_NAME + " ("
            + WeatherContract.WeatherEntry._ID + " INTEGER PRIMARY KEY,"
            + WeatherContract.WeatherEntry.COLUMN_TYPE + " TEXT,"
            + WeatherContract.WeatherEntry.COLUMN_LOCATION + " TEXT,"
            + WeatherContract.WeatherEntry.COLUMN_REQUEST_DATE + " TEXT,"
            + WeatherContract.WeatherEntry.COLUMN_REPORT_DATE + " TEXT,"
            + WeatherContract.WeatherEntry.COLUMN_REPORT_CONTENT + " TEXT,"
            + WeatherContract.WeatherEntry.COLUMN_CLIENT_REQUEST_ID + " INTEGER,"
            + WeatherContract.WeatherEntry.COLUMN_CM_REQUEST_ID + " INTEGER,"
            + WeatherContract.WeatherEntry.COLUMN_STATUS + " INTEGER,"
            + WeatherContract.WeatherEntry.COLUMN_CHANNEL_STRATEGY_TYPE + " INTEGER);";

    private static final String CREATE_NOAA_FORECAST_ZONE_TABLE_SQL = "CREATE TABLE "
            + WeatherContract.ForecastZoneEntry.TABLE_NAME + " ("
            + WeatherContract.ForecastZoneEntry._ID + " INTEGER PRIMARY KEY,"
            + WeatherContract.ForecastZoneEntry.COLUMN_AREA_NAME + " TEXT,"
            + WeatherContract.ForecastZoneEntry.COLUMN_SUBAREA_NAME + " TEXT,"
            + WeatherContract.ForecastZoneEntry.COLUMN_ZONE_CODE + " TEXT,"
            + WeatherContract.ForecastZoneEntry.COLUMN_ZONE_NAME + " TEXT,"
            + WeatherContract.ForecastZoneEntry.COLUMN_WEATHER_TYPE + " INT);";

    public WeatherDatabaseHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase)
    {
        sqLiteDatabase.execSQL(CREATE_WEATHER_TABLE_SQL);
        sqLiteDatabase.execSQL(CREATE_NOAA_FORECAST_ZONE_TABLE_SQL);

        // The sample rows are written inside onCreate, so they go in once, when the database is
        // first created, and not during upgrades.
        if(DemoMode.isDemoAvailable())
        {
            DemoMode.insertSampleWeather(sqLiteDatabase);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion)
    {
        // The cases fall through: version 1 runs both ALTERs and version 2 only the second, which
        // brings old tables to the same columns the CREATE statements above already include.
        switch(oldVersion)
        {
            case 1:
                // INT gets the same integer affinity in SQLite as the INTEGER used in the CREATE
                // statement.
                sqLiteDatabase.execSQL("ALTER TABLE " + WeatherContract.ForecastZoneEntry.TABLE_NAME + " ADD COLUMN " + WeatherContract.ForecastZoneEntry.COLUMN_WEATHER_TYPE + " INT;");
            case 2:
                sqLiteDatabase.execSQL("ALTER TABLE " + WeatherContract.WeatherEntry.TABLE_NAME + " ADD COLUMN " + WeatherContract.WeatherEntry.COLUMN_CHANNEL_STRATEGY_TYPE + " INT;");
        }
    }
}
