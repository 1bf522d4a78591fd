/*
 * Loads forecast-zone CSV files into NOAAFORECASTZONE_TABLE of the weather database and remembers,
 * per file, the app version code at which it was last parsed. getFilesToUpdate picks which of
 * three known files (NOAA zones, NDBC/NWS, Canada) need parsing by passing each stored version to
 * needsUpdate. parseForecastZones then reads one file, preferring a copy in the update directory
 * over the bundled asset under "clsaweather/". It replaces that file's rows inside one transaction
 * and stores the current version code. NDBC/NWS rows are tagged with weather type 4, Canada rows
 * with 5, and NOAA rows with no type.
 */
package com.belvaren.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.belvaren.AppConstants;
import com.belvaren.data.provider.WeatherDatabaseHelper;
import com.belvaren.log.AppLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ForecastZoneUpdater {
    private static final String TAG = "ForecastZoneUpdater";

    /**
     * Each KEY_ constant below names the preference holding the app version code at which that CSV
     * was last parsed, read as 0 when never parsed.
     */
    private static final String PREFERENCES_NAME = "PREFERENCES_WEATHER";
    private static final String KEY_NOAA_PARSED_VERSION = "PREFERENCE_KEY_NOAAFORECASTZONE_PARSED_VERSION";
    private static final String KEY_NDBC_NWS_PARSED_VERSION = "PREFERENCE_KEY_NDBC_NWS_PARSED_VERSION";
    private static final String KEY_CANADA_PARSED_VERSION = "PREFERENCE_KEY_CANADA_PARSED_VERSION";

    /**
     * Only static methods are offered, so instances are not allowed.
     */
    private ForecastZoneUpdater() {}

    /**
     * Returns the names of the files to parse; if listing the assets throws an IOException, it
     * logs the error and returns the names collected so far, which is then an empty list.
     */
    public static ArrayList<String> getFilesToUpdate(Context context) {
        AppLogger.debug(TAG, "isNewForecastZonesAvailable: START");
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, AppConstants.MULTI_PROCESS_MODE);

        ArrayList<String> filesToParse = new ArrayList<>();

        boolean returnVal = false;
        try {
            // The NOAA version stays 0 unless the NOAA CSV is among the bundled assets, and a
            // stored 0 makes needsUpdate true for any app version code above 0.
            int noaaParsedVersionCode = 0;
            if (Arrays.asList(context.getResources()
                              .getAssets()
                              .list("clsaweather"))
                              .contains("Weather_NOAA_ForecastZones.csv"))
            {
                noaaParsedVersionCode = prefs.getInt(KEY_NOAA_PARSED_VERSION, 0);
                returnVal = DialogUtils.getVersionCode(context)
                            > noaaParsedVersionCode;
                AppLogger.debug(TAG, "isNewForecastZonesAvailable: RETURN " + returnVal);
            }
            // These two versions are read straight from preferences without checking that the
            // assets exist.
            int ndbcNwsParsedVersionCode = prefs.getInt(KEY_NDBC_NWS_PARSED_VERSION, 0);
            int canadaParsedVersionCode = prefs.getInt(KEY_CANADA_PARSED_VERSION, 0);

            // Evaluates NOAA forecast zone file.
            if (needsUpdate(context,
                            "Weather_NOAA_ForecastZones.csv",
                            noaaParsedVersionCode))
            {
                filesToParse.add("Weather_NOAA_ForecastZones.csv");
            }
            // Evaluates NDBC/NWS forecast zone file.
            if (needsUpdate(context,
                            "Weather_NDBC_NWS.csv",
                            ndbcNwsParsedVersionCode))
            {
                filesToParse.add("Weather_NDBC_NWS.csv");
            }
            // Evaluates Canada forecast zone file.
            if (needsUpdate(context,
                            "Weather_Canada_ForecastZones.csv",
                            canadaParsedVersionCode))
            {
                filesToParse.add("Weather_Canada_ForecastZones.csv");
            }
            AppLogger.debug(TAG, "Files to update: " + filesToParse.toString());

            // Names are listed in the order NOAA, NDBC/NWS, Canada.
            return filesToParse;
        } catch (IOException e) {
            e.printStackTrace();
        }
        AppLogger.debug(TAG, "isNewForecastZonesAvailable: RETURN FALSE");
        return filesToParse;
    }

    /**
     * True when the app's version code is newer than the last parsed one, for example app 42
     * against a stored 41; otherwise true only if a file of this name exists in the update
     * directory, so such a file triggers a parse even when the version is unchanged.
     */
    public static boolean needsUpdate(Context context,
                                      String filename,
                                      int currentVersionCode)
    {
        if (DialogUtils.getVersionCode(context) > currentVersionCode) {
            return true;
        }
        File file = new File(AppConstants.ODK_UPDATE_DIR_PATH,
                             filename);
        return file.exists();
    }

    /**
     * Does nothing when context is null, or when no updated file exists and the stored version is
     * not older than the app's version.
     */
    public static void parseForecastZones(Context context, String filename) {
        AppLogger.debug(TAG, "parseNoaaForecastZones: START " + filename);
        if(null == context) {
            return;
        }

        String data = "clsaweather/" + filename;
        // Any name other than these two is handled as the NOAA file, with the NOAA preference key
        // and untyped rows.
        boolean parsingNDBC = filename.equals("Weather_NDBC_NWS.csv");
        boolean parsingCanada = filename.equals("Weather_Canada_ForecastZones.csv");

        String sharedPrefKey;

        if (parsingNDBC) {
            sharedPrefKey = KEY_NDBC_NWS_PARSED_VERSION;
        }
        else if (parsingCanada) {
            sharedPrefKey = KEY_CANADA_PARSED_VERSION;
        }
        else {
            sharedPrefKey = KEY_NOAA_PARSED_VERSION;
        }

        SharedPreferences prefs;
        prefs = context.getSharedPreferences(PREFERENCES_NAME, AppConstants.MULTI_PROCESS_MODE);

        // the version for this ForecastZone file that has already been parsed
        int parsedVersionCode = prefs.getInt(sharedPrefKey, 0);

        InputStream inputstream = null;
        LineNumberReader reader = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            // first read in from the updated dir
            File updatedFile = new File(AppConstants.ODK_UPDATE_DIR_PATH,
                                        filename);
            // A file in the update directory wins over the asset and is parsed whatever the
            // version codes are.
            if (updatedFile.exists()) {
                inputstream = new FileInputStream(updatedFile.getPath());
            }
            // fallback to the version from the assets
            else {
                // but only if the app has been upgraded
                if (DialogUtils.getVersionCode(context) > parsedVersionCode) {
                    // The bundled asset is reparsed only after an app upgrade has raised the
                    // version code above the stored one.
                    inputstream = context.getResources()
                                         .getAssets()
                                         .open(data);
                }
                else {
                    // Returning here happens before any stream or database is opened, so the
                    // finally block has nothing to close.
                    return;
                }
            } //end if

            reader = new LineNumberReader(new InputStreamReader(inputstream));
            db = new WeatherDatabaseHelper(context).getWritableDatabase();
            // The delete and all inserts share this transaction; if an IOException or
            // NullPointerException escapes before setTransactionSuccessful, endTransaction in
            // finally rolls it back and the previous rows stay.
            db.beginTransaction();

            // if we are parsing the NDBC or Canada file delete only the rows of that weather type
            String where = "";
            if (parsingNDBC || parsingCanada) {
                where = "NOAAFORECASTZONE_WEATHER_TYPE = ?";
            }
            else {
                where = "NOAAFORECASTZONE_WEATHER_TYPE != ? OR NOAAFORECASTZONE_WEATHER_TYPE IS NULL";
            }

            // delete the old records from DB
            if (parsingNDBC) {
                // Only type-4 rows are removed, so rows loaded from the other files survive.
                db.delete("NOAAFORECASTZONE_TABLE",
                          where,
                          new String[]{ String.valueOf(4) });
            }
            else if (parsingCanada) {
                // Only type-5 rows are removed, leaving NOAA and NDBC/NWS rows in place.
                db.delete("NOAAFORECASTZONE_TABLE",
                          where,
                          new String[]{String.valueOf(5)});
            }
            else {
                // NOAA rows are inserted without a type, so only untyped rows are removed.
                db.delete("NOAAFORECASTZONE_TABLE",
                          "NOAAFORECASTZONE_WEATHER_TYPE IS NULL",
                          null);
            }

            // accounting for the quoted ',' within the .csv file
            Pattern pat = Pattern.compile("\"([^\"]*)\"");
            String line = null;
            while ((line = reader.readLine()) != null) {
                // a malformed line is skipped, parsing goes on with the next one
                try {
                    AppLogger.debug(TAG, "parseNoaaForecastZones: at line = " +
                                         line.toString());
                    // accounting for the quoted ',' within the .csv file
                    ArrayList<String> list = new ArrayList<>();
                    ArrayList<String> noCommaList = new ArrayList<>();
                    // Each quoted field is captured twice: with its quotes, to find it in the
                    // line, and without them (group 1), as the value to put back after splitting.
                    Matcher match = pat.matcher(line);
                    while (match.find()) {
                        list.add(match.group());
                        noCommaList.add(match.group(1));
                    }
                    int placeholderCount = 0;
                    for (String item : list) {
                        // Swaps each quoted field for a placeholder so its commas don't split it:
                        // Lake "Erie, East",LEZ061 becomes Lake <0>,LEZ061, splits into two parts,
                        // and <0> is restored to give Lake Erie, East. String.replace changes
                        // every occurrence, so repeated identical quoted text takes the first
                        // index, which restores the same value.
                        line = line.replace(item, String.format("<%d>", placeholderCount++));
                    }
                    if (placeholderCount > 0) {
                        AppLogger.debug(TAG, "Replaced quoted: " + line.toString());
                    }

                    // String.split drops trailing empty strings, so a line ending in commas yields
                    // fewer parts and fills fewer columns.
                    String[] parts = line.split(",");
                    AppLogger.debug(TAG, "Line Length = " + String.valueOf(parts.length));
                    for (int i = 0; i < noCommaList.size(); i++) {
                        String placeholder = String.format("<%d>", i);
                        for (int j = 0; j < parts.length; j++) {
                            if (parts[j].contains(placeholder)) {
                                parts[j] = parts[j].replace(placeholder, noCommaList.get(i));
                            }
                        }
                    }
                    ContentValues values = new ContentValues();
                    // add the line to the DB
                    if (parts.length > 0 && !TextUtils.isEmpty(parts[0])) {
                        AppLogger.debug(TAG, "Line Length > 0 ");
                        values.put("NOAAFORECASTZONE_AREA_NAME",
                                   parts[0]);
                        if (parts.length > 1) {
                            AppLogger.debug(TAG, "Line Length > 1 ");
                            if (!parsingNDBC && !parsingCanada) {
                                values.put("NOAAFORECASTZONE_SUBAREA_NAME",
                                           parts[1]);
                            }
                            else {
                                values.put("NOAAFORECASTZONE_ZONE_NAME",
                                           parts[1]);
                            }
                            if (parts.length > 2) {
                                AppLogger.debug(TAG, "Line Length > 2 ");
                                values.put("NOAAFORECASTZONE_ZONE_CODE",
                                           parts[2]);
                                if (parts.length > 3) {
                                    AppLogger.debug(TAG, "Line Length > 3 ");
                                    // In the typed files a fourth column overwrites the zone name
                                    // taken from the second column.
                                    values.put("NOAAFORECASTZONE_ZONE_NAME",
                                               parts[3]);
                                }
                            }
                        }
                    }
                    // The type tag is added even when the first field is empty.
                    if (parsingNDBC) {
                        values.put("NOAAFORECASTZONE_WEATHER_TYPE",
                                   Integer.valueOf(4));
                    }
                    if (parsingCanada) {
                        values.put("NOAAFORECASTZONE_WEATHER_TYPE",
                                   Integer.valueOf(5));
                    }
                    // Logs the new row id, or -1 when SQLite rejects the insert; a rejected line
                    // does not stop the loop.
                    AppLogger.debug(TAG, "Row = " +
                                         String.valueOf(db.insert(
                                                 "NOAAFORECASTZONE_TABLE",
                                                 null,
                                                 values)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } //end while
            // The count covers the whole table, every weather type, not only the rows just
            // inserted.
            cursor = db.query("NOAAFORECASTZONE_TABLE",
                              null,
                              null,
                              null,
                              null,
                              null,
                              null);
            AppLogger.debug(TAG, "Row Count = " + cursor.getCount());
            // The commit and the version update are reached only when the whole file has been
            // read, so an earlier IOException leaves the old version stored and the file is tried
            // again later.
            db.setTransactionSuccessful();
            // update with the version parsed
            SharedPreferences.Editor editor = prefs.edit();
            // Stores the app's version code even when the rows came from the update directory.
            editor.putInt(sharedPrefKey, DialogUtils.getVersionCode(context));
            editor.apply();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                // Commits if setTransactionSuccessful ran, otherwise rolls the delete and inserts
                // back.
                db.endTransaction();
                db.close();
            }
            // Closing the reader also closes the stream it wraps, so the stream is closed directly
            // only when the reader was never built.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else if (inputstream != null) {
                try {
                    inputstream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } //end try
    }
}
