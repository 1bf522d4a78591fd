/*
 * Helper routines for the map screens: finding which configured map files are usable tile
 * databases, testing whether a location lies inside a zone polygon, writing a readable summary of
 * a location, and resolving the current map layer. Layer and file choices are read from
 * DefaultMapPreferences on each call. getZoneFileNames relies on getExistingZoneFiles, which opens
 * each candidate with isValidTileDatabase; isLocationInPolygon turns GeoPoints into the coordinate
 * lists isPointInPolygon expects.
 */
package com.belvaren.map.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import androidx.annotation.NonNull;

import com.belvaren.console.DefaultMapPreferences;
import com.belvaren.log.AppLogger;
import com.belvaren.settings.UserSettings;
import com.belvaren.util.DemoMode;
import com.belvaren.util.FormatUtils;
import com.belvaren_marlin.R;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.ArrayUtils;
import org.osmdroid.util.GeoPoint;

public class MapFileUtils {

    /**
     * Package-visible so DatabaseCorruptionHandler logs under the same tag.
     */
    static final String LOG_TAG = "MapFileUtils";

    /**
     * @return an ArrayList of the names of the valid map files
     */
    @NonNull
    public static ArrayList<String> getZoneFileNames(@NonNull Context context) {

        // Only names are kept, not paths, so the list holds at most two entries, marine file
        // first; if both settings point to the same valid file, its name appears twice.
        ArrayList<File> mapFiles = getExistingZoneFiles(context);
        ArrayList<String> fileNames = new ArrayList<>();
        for (File f : mapFiles)
            fileNames.add(f.getName());
        return fileNames;
    }

    /**
     * @return an ArrayList of the marine and land map files stored in the Map settings that are valid tile databases
     */
    @NonNull
    private static ArrayList<File> getExistingZoneFiles(@NonNull Context context) {

        DefaultMapPreferences dmp = new DefaultMapPreferences(context.getApplicationContext());
        ArrayList<String> filePaths = new ArrayList<>();
        filePaths.add(dmp.getMarineMapFile());
        filePaths.add(dmp.getLandMapFile());

        ArrayList<File> validZoneFiles = new ArrayList<>();

        for (String path : filePaths) {

            // An empty path is skipped before any File is built or opened.
            if (path.isEmpty())
                continue;
            File f = new File(path);

            // Missing paths and folders are rejected before the database open in
            // isValidTileDatabase.
            if (f.exists() && !f.isDirectory())
                if (isValidTileDatabase(f))
                    validZoneFiles.add(f);
        }
        return validZoneFiles;
    }


    public static boolean isLocationInPolygon(Location location, List<GeoPoint> polygonPoints) {
        // Latitude fills the x list and longitude the y list; the test point uses the same
        // mapping, so the ray test stays consistent.
        List<Double> vertX = new ArrayList<>();
        List<Double> vertY = new ArrayList<>();
        for (int i = 0; i < polygonPoints.size(); i++) {
            GeoPoint gp = polygonPoints.get(i);
            vertX.add(gp.getLatitude());
            vertY.add(gp.getLongitude());
        }
        return isPointInPolygon(location.getLatitude(), location.getLongitude(), vertX, vertY);
    }

    public static boolean isPointInPolygon(double testx, double testy, List<Double> vertx, List<Double> verty) {
        int i, j;
        boolean c = false;
        // Even-odd ray test: j trails i and starts at the last vertex, so the closing edge is
        // visited too. Each edge that straddles testy and crosses it right of testx flips c. The
        // division runs only after the straddle check passes, so the two y values differ and it
        // cannot divide by zero. Example: x [0,0,2,2], y [0,2,2,0], point (1,1): only the edge
        // from (2,2) to (2,0) qualifies, crossing at x 2, and 1 < 2, so c ends true. Empty lists
        // give false.
        for (i = 0, j = vertx.size() - 1; i < vertx.size(); j = i++) {
            c = (verty.get(i) > testy) != (verty.get(j) > testy) && (testx < (vertx.get(j) - vertx.get(i)) * (testy - verty.get(i)) / (verty.get(j) - verty.get(i)) + vertx.get(i)) ? !c : c;
        }
        return c;
    }


    /**
     * Method used to generate a text that describes the passed location.
     *
     * @return the description, or an empty string if the location or the context is null
     */
    @NonNull
    public static String describeLocation(Context context, Location location) {

        String desc = "";
        if (location == null || context == null) {
            return desc;
        }
        int mode = UserSettings.getInstance(context).getLocationMode(); // Get the current position format

        // Both coordinates are passed to FormatUtils as decimal strings and reformatted in the
        // position format chosen in the user settings.
        String latitude = FormatUtils.formatCoordinate((String.valueOf(location.getLatitude())), mode);
        String latitudeLabel = context.getString(R.string.latitude);
        String longitude = FormatUtils.formatCoordinateSouthWest((String.valueOf(location.getLongitude())), mode);
        String longitudeLabel = context.getString(R.string.longitude);
        String provider = location.getProvider();
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        String dateLabel = context.getString(R.string.text_registrationSummary_date);
        String locationDate = FormatUtils.formatDate(df, location.getTime());
        // The formatter first logs the time in UTC, then is switched back to the device zone; that
        // reset must come before locationTime is formatted, or the summary would show UTC.
        DateFormat tf = new SimpleDateFormat("HH:mm:ss z", Locale.getDefault());
        Date date = new Date(location.getTime());
        tf.setTimeZone(TimeZone.getTimeZone("UTC"));
        AppLogger.debug(LOG_TAG, "UTC Time: " + tf.format(date));
        tf.setTimeZone(TimeZone.getDefault());
        AppLogger.debug(LOG_TAG, "Locale Time: " + tf.format(date));
        String timeLabel = context.getString(R.string.text_registrationSummary_time);
        String locationTime = tf.format(date);
        String speed = FormatUtils.formatLocationSpeed(context, location);
        String sog = context.getString(R.string.text_home_sog);
        String cog = FormatUtils.formatBearing(location);
        String cogLabel = context.getString(R.string.text_home_cog);

        // The result has seven lines: latitude, longitude, provider, date, time, speed and course;
        // the speed and course labels are joined to their values with no separator.
        desc = latitudeLabel + " " + latitude + "\n" +
                longitudeLabel + " " + longitude + "\n" +
                "Location provider: " + provider + "\n" +
                dateLabel + ": " + locationDate + "\n" +
                timeLabel + ": " + locationTime + "\n" +
                sog + speed + "\n" +
                cogLabel + cog;
        
        return desc;
    }


    /**
     * @return true if the passed SQLite mbtiles DB is valid
     */
    public static boolean isValidTileDatabase(@NonNull File dbFile) {

        SQLiteDatabase db = null;
        Cursor cursor = null;
        boolean result = false;
        try {

            // Opened read-only so the check never writes to the candidate file;
            // NO_LOCALIZED_COLLATORS skips setting up Android's localized collator for it.
            db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS, new DatabaseCorruptionHandler());
            // The file counts as valid when sqlite_master lists a table named tiles; no rows are
            // read. Any exception, such as from a file that is not SQLite, leaves result false.
            cursor = db.rawQuery("SELECT DISTINCT tbl_name from sqlite_master where type = ? AND tbl_name = ?",
                    new String[]{"table", "tiles"});
            if (cursor != null)
                if (cursor.getCount() > 0)
                    result = true;
        }
        catch (Exception e) {
            AppLogger.errorWithStackTrace(LOG_TAG, "Exception when opening tile file", e);
        }

        finally {
            // The cursor is closed before the database on both success and failure.
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }
        return result;
    }

    @NonNull
    public static String getActiveLayerPath(@NonNull Context context) {
        // With no stored layer, marine is assumed; any stored value other than the marine or land
        // string gives an empty path.
        DefaultMapPreferences pref = new DefaultMapPreferences(context);
        String mapLayerValue = pref.getMapLayerOrDefault(context.getString(R.string.map_layer_marine));
        if (mapLayerValue.equals(context.getString(R.string.map_layer_marine))) {
            return pref.getMarineMapFile();
        }
        if (mapLayerValue.equals(context.getString(R.string.map_layer_land))) {
            return pref.getLandMapFile();
        }
        return "";
    }

    public static int indexOfCurrentLayer(@NonNull Context context, @NonNull String[] layerNames) {

        String id;
        // In demo mode, the demo layer is used instead of the stored preference.
        if (!DemoMode.isDemoModeEnabled(context)) {
            DefaultMapPreferences map_pref = new DefaultMapPreferences(context);
            id = map_pref.getMapLayerOrDefault(context.getString(R.string.map_layer_marine));
        } else {
            id = DemoMode.getDemoMapLayer(context);
        }

        // ArrayUtils.indexOf returns -1 when the id is not in layerNames.
        return ArrayUtils.indexOf(layerNames, id);
    }
}
