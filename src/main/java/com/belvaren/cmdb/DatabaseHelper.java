/*
 * Defines and versions the app's SQLite database "cm_db" as an SQLiteOpenHelper. The framework
 * calls onCreate to build every table at the current version when the file does not exist yet. It
 * calls onUpgrade when the stored version is lower, and onUpgrade walks the version steps in order
 * through a fall-through switch. The CREATE constants are shared between both paths so the tables
 * they define have one schema. Demo rows are seeded only on first creation.
 */
package com.belvaren.cmdb;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import androidx.annotation.VisibleForTesting;

import com.belvaren.util.DbMigrationUtils;
import com.belvaren.util.DemoMode;

/**
 * Callers obtain databases through the inherited getReadableDatabase and getWritableDatabase,
 * which trigger onCreate or onUpgrade as needed.
 */
public class DatabaseHelper extends SQLiteOpenHelper
{

	public static final  String DATABASE_NAME    = "cm_db";

	/**
	 * Raising this makes the framework call onUpgrade on existing files. The switch ends with case
	 * 11, so a database stored at 12 would fall to default and get no changes unless a new case is
	 * added.
	 */
	public static final  int     DATABASE_VERSION = 12;

	/**
	 * SQL Query to create the MARLIN_WEATHER_REPORT_TABLE table
	 */
	public static final String CREATE_MARLIN_WEATHER_REPORT_TABLE =
	"CREATE TABLE IF NOT EXISTS MARLIN_WEATHER_REPORT_TABLE (_ID INTEGER PRIMARY KEY,DAY INT,HOUR INT,LAT TEXT,LON TEXT,RESOLUTION TEXT,POINT_PRESSURE INT,POINT_WAVE_HEIGHT INT,POINT_WIND_SPEED INT,POINT_WIND_DIRECTION INT)";

	/**
	 * SQL Query to create the MARLIN_WEATHER_ALERT_TABLE table
	 */
	public static final String CREATE_MARLIN_WEATHER_ALERT_TABLE =
	"CREATE TABLE IF NOT EXISTS MARLIN_WEATHER_ALERT_TABLE (_ID INTEGER PRIMARY KEY,ALERT_MONTH INT,ALERT_DAY INT,ALERT_HOUR INT,ALERT_MINUTE INT,ALERT_LAT TEXT,ALERT_LON TEXT,ALERT_TYPHOON_NAME TEXT UNIQUE NOT NULL,ALERT_TYPHOON_INTENSITY TEXT,ALERT_WAVE_HEIGHT INT,ALERT__WIND_SPEED INT,ALERT_WIND_DIRECTION INT,ALERT_POINT_ONE_DELTA_TIME INT,ALERT_POINT_ONE_LATITUDE TEXT,ALERT_POINT_ONE_LONGITUDE TEXT,ALERT_POINT_TWO_DELTA_TIME INT,ALERT_POINT_TWO_LATITUDE TEXT,ALERT_POINT_TWO_LONGITUDE TEXT,ALERT_SIZE INT,ALERT_VAR_FIELD TEXT,UNIQUE (ALERT_TYPHOON_NAME) ON CONFLICT REPLACE )";

	/**
	 * SQL Query to create the ALERT_TABLE table
	 */
	public static final String CREATE_ALERT_TABLE =
	"CREATE TABLE ALERT_TABLE (_ID INTEGER PRIMARY KEY,CLIENT_ID INTEGER,MESSAGE_TYPE INTEGER, ALERT_TYPE TEXT,EMAIL_TO TEXT,PHONE_TO TEXT,DATE_SENT_TO_SATELLITE INT,LATITUDE TEXT,LONGITUDE TEXT,SILENT_ALERT INTEGER,SEQUENCE INTEGER DEFAULT 1,TOTAL_PACKETS INTEGER);";

	/**
	 * SQL Query to create the THAILAND_TABLE table
	 */
	public static final String CREATE_THAILAND_TABLE =
	"CREATE TABLE IF NOT EXISTS THAILAND_TABLE (_ID INTEGER PRIMARY KEY,BEACON_CMD_TYPE TEXT,STATUS INTEGER,EVENT_TYPE TEXT,EVENT_LATITUDE REAL,EVENT_LONGITUDE REAL,EVENT_TIMEOFFIX INTEGER,CLIENT_ID INTEGER);";

	public DatabaseHelper (Context context)
	{
		// A null cursor factory makes queries return the default cursor type.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Runs once, for a fresh file, and must produce the same schema that onUpgrade reaches. A
	 * column added in a new upgrade step also has to be added to the matching CREATE statement
	 * here, or fresh installs will lack it.
	 */
	@Override
	public void onCreate (SQLiteDatabase db)
	{
		// Creates the table to keep track of REQUEST strings sent
		db.execSQL(
			"CREATE TABLE REQUEST_TABLE (_ID INTEGER PRIMARY KEY,CLIENT_ID INT,TYPE INT NOT NULL,STATUS INT NOT NULL,START_DATE DATETIME DEFAULT CURRENT_TIMESTAMP,END_DATE DATETIME,MESSAGE TEXT,REF_ID INT);");
		
		db.execSQL(
			"CREATE TABLE RECEIVED_TABLE (_ID INTEGER PRIMARY KEY,TYPE INT NOT NULL,STATUS INT NOT NULL,DATE DATETIME DEFAULT CURRENT_TIMESTAMP,REF_ID INT,CHANNEL_STRATEGY_TYPE INT);");
		
		db.execSQL(
			"CREATE TABLE EMAIL_TABLE (_ID INTEGER PRIMARY KEY,EMAIL_TO TEXT NOT NULL,CC TEXT,EMAIL_FROM TEXT,EMAIL_DATE DATETIME,SUBJECT TEXT,BODY TEXT, CHANNEL_STRATEGY_TYPE INT);");
		
		db.execSQL(
			"CREATE TABLE REGISTRATION_TABLE (_ID INTEGER PRIMARY KEY,TID INT NOT NULL,DEV_ID TEXT NOT NULL,NAME TEXT,ADDRESS TEXT,EMAIL TEXT,APP_NAME TEXT,APP_VERSION TEXT,ANDROID_VERSION TEXT,FORM_PACKAGE_VERSION TEXT,REGISTRATION_TYPE INT,PREVIOUS_VERSION TEXT,PREVIOUS_VERSION_CODE INT);");
		
		db.execSQL(
			"CREATE TABLE FILE_TABLE (_ID INTEGER PRIMARY KEY,NAME TEXT,PATH TEXT,TYPE INT,BE_REQUEST_ID INT,CHANNEL_STRATEGY_TYPE INT);");
		
		db.execSQL(
			"CREATE TABLE WEATHER_REQUEST_TABLE (_ID INTEGER PRIMARY KEY,REQUEST_ID INT,REQUEST_TYPE INT,AREA_OR_ZONE TEXT,LAT REAL,LON REAL,CHANNEL_STRATEGY_TYPE INT);");
		
		db.execSQL(
			"CREATE TABLE WEATHER_REPORT_TABLE (_ID INTEGER PRIMARY KEY,REQUEST_ID INT,MESSAGE_COUNT INT,TOTAL_MESSAGE_COUNT INT,FORECAST TEXT,CHANNEL_STRATEGY_TYPE INT);");
		
		db.execSQL(
			"CREATE TABLE MARLIN_WEATHER_REPORT_TABLE (_ID INTEGER PRIMARY KEY,DAY INT,HOUR INT,LAT TEXT,LON TEXT,RESOLUTION TEXT,POINT_PRESSURE INT,POINT_WAVE_HEIGHT INT,POINT_WIND_SPEED INT,POINT_WIND_DIRECTION INT);");
		
		db.execSQL(
			"CREATE TABLE MARLIN_WEATHER_ALERT_TABLE (_ID INTEGER PRIMARY KEY,ALERT_MONTH INT,ALERT_DAY INT,ALERT_HOUR INT,ALERT_MINUTE INT,ALERT_LAT TEXT,ALERT_LON TEXT,ALERT_TYPHOON_NAME TEXT UNIQUE NOT NULL,ALERT_TYPHOON_INTENSITY TEXT,ALERT_WAVE_HEIGHT INT,ALERT__WIND_SPEED INT,ALERT_WIND_DIRECTION INT,ALERT_POINT_ONE_DELTA_TIME INT,ALERT_POINT_ONE_LATITUDE TEXT,ALERT_POINT_ONE_LONGITUDE TEXT,ALERT_POINT_TWO_DELTA_TIME INT,ALERT_POINT_TWO_LATITUDE TEXT,ALERT_POINT_TWO_LONGITUDE TEXT,ALERT_SIZE INT,ALERT_VAR_FIELD TEXT,UNIQUE (ALERT_TYPHOON_NAME) ON CONFLICT REPLACE )");
		
		db.execSQL(
			"CREATE TABLE TRANSFER_TABLE (_ID INTEGER PRIMARY KEY,TRANSFER_PATH TEXT,LOCAL_PATH TEXT,IS_INCOMING INT,TRANSFER_ID INT,TRANSFER_REQUEST_ID INT,BYTE_COUNT INT,BYTES_RECEIVED INT,PACKET_COUNT INT,PACKET_SIZE INT,PACKETS_RECEIVED INT,CURRENT_BLOCK INT,CURRENT_BLOCK_STATUS INT,CHANNEL_TYPE INT);");
		
		db.execSQL(
			"CREATE TABLE FORM_TABLE (_ID INTEGER PRIMARY KEY,FORM_FILE TEXT,FORM_PROCESSING_FILE TEXT,FORM_PROCESSED_FILE TEXT,FORM_SUBMISSION_EMAIL TEXT,FORM_EMAIL_SUBJECT TEXT,FORM_IS_REGULATORY INT,FORM_FF_NAME TEXT,CHANNEL_STRATEGY_TYPE INT);");
		
		db.execSQL(
			"CREATE TABLE ORPHANS_TABLE (_ID INTEGER PRIMARY KEY,THORIUM_ID INT,TRANSFER_ID INT,ACK_REQUESTED INT,PACKET_NUMBER INT,RECEIVED_DATETIME DATETIME DEFAULT CURRENT_TIMESTAMP,DATA BLOB);");
		
		db.execSQL(
			"CREATE TABLE ZONE_LIST_TABLE (_ID INTEGER PRIMARY KEY,THORIUM_ID INT,ZONE_FILE_PATH TEXT,CHANNEL_STRATEGY_TYPE INT);");

		db.execSQL(CREATE_ALERT_TABLE);

		db.execSQL(CREATE_THAILAND_TABLE);
		
		// The demo inserts come after every CREATE, so they find their tables. Upgraded databases
		// never receive these rows.
		if (DemoMode.isDemoAvailable())
		{
			DemoMode.insertAlertMessage(db);
			DemoMode.insertWeatherReports(db);
		}
	}
	
	@Override
	public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Reused by several cases; each case assigns its own array before looping, so no earlier
		// contents leak into a later step.
		String[] queries = null;
		// Cases have no break, so a database enters at its stored version and runs every later
		// step in turn. For example, oldVersion 9 runs case 9 (ALERT_TABLE plus two registration
		// columns), then case 10 (THAILAND_TABLE), then case 11, then stops at the break.
		// newVersion is not consulted.
		switch (oldVersion)
		{
			// Versions 1 and 2 share the same first step.
			case 1:
			case 2:
				db.execSQL("ALTER TABLE TRANSFER_TABLE ADD COLUMN PACKET_SIZE INT;");
				
			case 3:
				db.execSQL("ALTER TABLE TRANSFER_TABLE ADD COLUMN LOCAL_PATH TEXT;");
				
			case 4:
				queries = new String[]{
					"CREATE TABLE ORPHANS_TABLE (_ID INTEGER PRIMARY KEY,THORIUM_ID INT,TRANSFER_ID INT,ACK_REQUESTED INT,PACKET_NUMBER INT,RECEIVED_DATETIME DATETIME DEFAULT CURRENT_TIMESTAMP,DATA BLOB);"
				};
				
				for (String query : queries)
				{
					db.execSQL(query);
				}
				
			case 5:
				db.execSQL("ALTER TABLE FORM_TABLE ADD COLUMN FORM_EMAIL_SUBJECT TEXT;");
				
			case 6:

				queries = new String[]{
					CREATE_MARLIN_WEATHER_REPORT_TABLE,
					CREATE_MARLIN_WEATHER_ALERT_TABLE
				};
				
				for (String query : queries)
				{
					db.execSQL(query);
				}
				
			case 7:
				db.execSQL("ALTER TABLE FORM_TABLE ADD COLUMN FORM_FF_NAME TEXT;");
				db.execSQL("ALTER TABLE REGISTRATION_TABLE ADD COLUMN APP_NAME TEXT;");
				db.execSQL("ALTER TABLE REGISTRATION_TABLE ADD COLUMN APP_VERSION TEXT;");
				db.execSQL("ALTER TABLE REGISTRATION_TABLE ADD COLUMN ANDROID_VERSION TEXT;");
				db.execSQL("ALTER TABLE REGISTRATION_TABLE ADD COLUMN FORM_PACKAGE_VERSION TEXT;");
				
				
			case 8:
				// IF NOT EXISTS leaves an existing ZONE_LIST_TABLE in place. The table must exist
				// before the ALTER below adds CHANNEL_STRATEGY_TYPE to it.
				db.execSQL(
					"CREATE TABLE IF NOT EXISTS ZONE_LIST_TABLE (_ID INTEGER PRIMARY KEY,THORIUM_ID INT,ZONE_FILE_PATH TEXT);");

				db.execSQL("ALTER TABLE EMAIL_TABLE ADD COLUMN CHANNEL_STRATEGY_TYPE INT;");

	    		db.execSQL("ALTER TABLE WEATHER_REQUEST_TABLE ADD COLUMN CHANNEL_STRATEGY_TYPE INT;");
	    		
	    		db.execSQL("ALTER TABLE WEATHER_REPORT_TABLE ADD COLUMN CHANNEL_STRATEGY_TYPE INT;");
	    		
	    		db.execSQL("ALTER TABLE FORM_TABLE ADD COLUMN CHANNEL_STRATEGY_TYPE INT;");
	    		
	    		db.execSQL("ALTER TABLE TRANSFER_TABLE ADD COLUMN CHANNEL_TYPE INT;");

				db.execSQL("ALTER TABLE ZONE_LIST_TABLE ADD COLUMN CHANNEL_STRATEGY_TYPE INT;");

				db.execSQL("ALTER TABLE RECEIVED_TABLE ADD COLUMN CHANNEL_STRATEGY_TYPE INT;");

				db.execSQL("ALTER TABLE FILE_TABLE ADD COLUMN CHANNEL_STRATEGY_TYPE INT;");

				db.execSQL("ALTER TABLE REGISTRATION_TABLE ADD COLUMN REGISTRATION_TYPE INT;");
				
			// CREATE_ALERT_TABLE has no IF NOT EXISTS, so this step relies on ALERT_TABLE being
			// absent at version 9 or lower.
			case 9:
				queries = new String[]{
					CREATE_ALERT_TABLE
				};

				for (String query : queries)
				{
					db.execSQL(query);
				}

				// tracking the previous app version
				db.execSQL("ALTER TABLE REGISTRATION_TABLE ADD COLUMN PREVIOUS_VERSION TEXT;");
				db.execSQL("ALTER TABLE REGISTRATION_TABLE ADD COLUMN PREVIOUS_VERSION_CODE INT;");

			case 10:

				queries = new String[]{
					CREATE_THAILAND_TABLE
				};

				for (String query : queries)
				{
					db.execSQL(query);
				}
				
			// Every upgrade path ends here, including databases that ran case 8, which already
			// issued plain ALTERs for these same columns.
			case 11:
				// Migration: ensure all tables/columns exist
				db.execSQL("ALTER TABLE FILE_TABLE ADD COLUMN BE_REQUEST_ID INT;");

				// ensure CHANNEL_STRATEGY_TYPE exists in all relevant tables
				for (String tableName : new String[]{
					"RECEIVED_TABLE",
					"EMAIL_TABLE",
					"WEATHER_REQUEST_TABLE",
					"WEATHER_REPORT_TABLE",
					"FORM_TABLE",
					"FILE_TABLE",
					"ZONE_LIST_TABLE"
				})
				{
					// DbMigrationUtils.addColumnIfMissing is called once per listed table with the
					// same column name and INT type. TRANSFER_TABLE is handled separately below
					// because its column is CHANNEL_TYPE, not CHANNEL_STRATEGY_TYPE.
					DbMigrationUtils.addColumnIfMissing(db, tableName, "CHANNEL_STRATEGY_TYPE", "INT");
				}
				DbMigrationUtils.addColumnIfMissing(
					db,
					"TRANSFER_TABLE",
					"CHANNEL_TYPE",
					"INT"
				);

				// ensure MARLIN_WEATHER_ALERT_TABLE has correct schema
				DbMigrationUtils.recreateTableWithColumns(
					db,
					"MARLIN_WEATHER_ALERT_TABLE",
					CREATE_MARLIN_WEATHER_ALERT_TABLE,
					TextUtils.join(",", MarlinContract.WeatherAlert.PROJECTION)
				);

				// ensure MARLIN_WEATHER_REPORT_TABLE has correct schema
				DbMigrationUtils.recreateTableWithColumns(
					db,
					"MARLIN_WEATHER_REPORT_TABLE",
					CREATE_MARLIN_WEATHER_REPORT_TABLE,
					TextUtils.join(",", MarlinContract.MarlinWeatherReport.PROJECTION)
				);
				// Stops after the last step so control does not also run default.
				break;

			// Reached for any oldVersion with no case, such as 12 or higher; no schema change is
			// made.
			default:
				break;
		}
	}

	/**
	 * Same as the one-argument constructor but passes a DatabaseErrorHandler to the framework. The
	 * five-argument SQLiteOpenHelper constructor exists from API 11, which the annotation
	 * reflects.
	 */
	@TargetApi(11)
	public DatabaseHelper (Context context, DatabaseErrorHandler errorHandler)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION, errorHandler);
	}

	/**
	 * Opens the database under the given file name instead of DATABASE_NAME, at the same version,
	 * so the same create and upgrade code runs against it.
	 */
	@VisibleForTesting
	public DatabaseHelper (Context context, String name, boolean ignored)
	{
		// SQLiteOpenHelper treats a null name as an in-memory database.
		super(context, name, null, DATABASE_VERSION);
	}
}
