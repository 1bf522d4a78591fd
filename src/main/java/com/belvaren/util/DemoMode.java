package com.belvaren.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.belvaren.BuildInfo;
import com.belvaren.cmdb.MarlinContract;
import com.belvaren.db.contract.ContactContract.ContactEntry;
import com.belvaren.db.contract.EmailContract.EmailEntry;
import com.belvaren.db.contract.WeatherContract.WeatherEntry;
import com.belvaren.marlinweather.model.ForecastPoint;
import com.belvaren.marlinweather.model.WeatherAlert;
import com.belvaren_marlin.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Demo mode: a state the user turns on from Settings or the admin console. While it is on, the
 * screens show fixed demo values and a generated demo map, and the app's own providers hold a set
 * of sample contacts, emails, weather reports and a Marlin weather forecast with a typhoon alert.
 * A demo build (second flavor "demo") also writes the same samples when its databases are created.
 */
public final class DemoMode {

    public static final String TAG = "DemoMode";

    private static final String PREFS_NAME = "demo_mode";
    private static final String KEY_ENABLED = "SHARED_PREF_KEY_DEMO_MODE";
    private static final String KEY_MAP_LAYER = "SHARED_PREF_KEY_DEMO_MAP_LAYER";

    private static final String DEMO_MAP_FILE = "demo_map.mbtiles";

    private static final String[] CONTACT_NAMES = {"Harbour Office", "Fleet Manager", "Coast Guard Desk"};
    private static final String[] EMAIL_SUBJECTS = {"Welcome aboard", "Catch report", "Port arrival"};
    private static final String DEMO_WEATHER_LOCATION = "14.60 N 120.98 E";
    private static final String DEMO_TYPHOON_NAME = "DEMO";
    /** Resolution index 7 gives one degree between grid points. */
    private static final String DEMO_RESOLUTION = "0111";

    private DemoMode() {}

    /**
     * @return true in a demo build, whatever the user's demo mode setting.
     */
    public static boolean isDemoAvailable() {
        return "demo".equals(BuildInfo.DEFAULT_FLAVOR);
    }

    public static boolean isDemoModeEnabled(@NonNull Context context) {
        return prefs(context).getBoolean(KEY_ENABLED, false);
    }

    /**
     * Stores the new state and replaces the sample rows in the providers: turning it on writes
     * them, turning it off removes them. The fragment manager is the caller's; no dialog is shown
     * here.
     */
    public static void setDemoMode(@NonNull Context context, FragmentManager fragmentManager, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_ENABLED, enabled).remove(KEY_MAP_LAYER).apply();

        ContentResolver resolver = context.getContentResolver();
        deleteSampleRows(resolver);
        if (enabled) {
            resolver.bulkInsert(ContactEntry.CONTENT_URI, sampleContacts());
            resolver.bulkInsert(EmailEntry.CONTENT_URI, sampleEmails());
            resolver.bulkInsert(WeatherEntry.CONTENT_URI, sampleWeather());
            resolver.bulkInsert(MarlinContract.MarlinWeatherReport.CONTENT_URI, weatherReports());
            resolver.insert(MarlinContract.WeatherAlert.CONTENT_URI, alertMessage());
        }
    }

    private static void deleteSampleRows(ContentResolver resolver) {
        for (String name : CONTACT_NAMES) {
            resolver.delete(ContactEntry.CONTENT_URI, ContactEntry.COLUMN_NAME + " = ?", new String[]{name});
        }
        for (String subject : EMAIL_SUBJECTS) {
            resolver.delete(EmailEntry.CONTENT_URI, EmailEntry.COLUMN_SUBJECT + " = ?", new String[]{subject});
        }
        resolver.delete(WeatherEntry.CONTENT_URI, WeatherEntry.COLUMN_LOCATION + " = ?", new String[]{DEMO_WEATHER_LOCATION});
        resolver.delete(MarlinContract.MarlinWeatherReport.CONTENT_URI, "RESOLUTION = ? AND LAT = ? AND LON = ?",
                new String[]{DEMO_RESOLUTION, binary(14 + 90, 21), binary(120, 22)});
        resolver.delete(MarlinContract.WeatherAlert.CONTENT_URI, "ALERT_TYPHOON_NAME = ?", new String[]{DEMO_TYPHOON_NAME});
    }

    /**
     * The layer chosen on the map screen while demo mode is on; the demo layer until one is chosen.
     */
    public static String getDemoMapLayer(@NonNull Context context) {
        return prefs(context).getString(KEY_MAP_LAYER, context.getString(R.string.demo_map_layer));
    }

    public static void setMapLayerSelection(@NonNull Context context, String layerTitle) {
        prefs(context).edit().putString(KEY_MAP_LAYER, layerTitle).apply();
    }

    public static boolean isDemoMapLayerSelected(@NonNull Context context) {
        return context.getString(R.string.demo_map_layer).equals(getDemoMapLayer(context));
    }

    /**
     * Returns the demo MBTiles file, writing it first if it does not exist: plain sea tiles for
     * zoom levels 1 to 3, the range the map screen allows on the demo layer.
     */
    public static File createDemoMapFile(@NonNull Context context) {
        File file = new File(context.getFilesDir(), DEMO_MAP_FILE);
        if (file.exists()) {
            return file;
        }
        Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        tile.eraseColor(Color.rgb(170, 211, 223));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        tile.compress(Bitmap.CompressFormat.PNG, 100, png);

        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        try {
            db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT);");
            db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB);");
            ContentValues values = new ContentValues();
            values.put("name", "name");
            values.put("value", "demo");
            db.insert("metadata", null, values);
            values.clear();
            values.put("tile_data", png.toByteArray());
            for (int zoom = 1; zoom <= 3; zoom++) {
                values.put("zoom_level", zoom);
                for (int column = 0; column < (1 << zoom); column++) {
                    values.put("tile_column", column);
                    for (int row = 0; row < (1 << zoom); row++) {
                        values.put("tile_row", row);
                        db.insert("tiles", null, values);
                    }
                }
            }
        } finally {
            db.close();
        }
        return file;
    }

    public static void insertSampleContacts(@NonNull SQLiteDatabase db) {
        for (ContentValues values : sampleContacts()) {
            db.insert(ContactEntry.TABLE_NAME, null, values);
        }
    }

    public static void insertSampleEmails(@NonNull SQLiteDatabase db) {
        for (ContentValues values : sampleEmails()) {
            db.insert(EmailEntry.TABLE_NAME, null, values);
        }
    }

    public static void insertSampleWeather(@NonNull SQLiteDatabase db) {
        for (ContentValues values : sampleWeather()) {
            db.insert(WeatherEntry.TABLE_NAME, null, values);
        }
    }

    /**
     * Writes the demo typhoon alert into the cm database.
     */
    public static void insertAlertMessage(@NonNull SQLiteDatabase db) {
        db.insert(MarlinContract.WeatherAlert.TABLE_NAME, null, alertMessage());
    }

    /**
     * Writes the 16 points of the demo Marlin weather forecast into the cm database.
     */
    public static void insertWeatherReports(@NonNull SQLiteDatabase db) {
        for (ContentValues values : weatherReports()) {
            db.insert(MarlinContract.MarlinWeatherReport.TABLE_NAME, null, values);
        }
    }

    private static ContentValues[] sampleContacts() {
        String[] emails = {"harbour.office@example.com", "fleet.manager@example.com", "coastguard.desk@example.com"};
        String[] phones = {"+63 2 555 0101", "+63 2 555 0102", "+63 2 555 0103"};
        ContentValues[] rows = new ContentValues[CONTACT_NAMES.length];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new ContentValues();
            rows[i].put(ContactEntry.COLUMN_NAME, CONTACT_NAMES[i]);
            rows[i].put(ContactEntry.COLUMN_EMAIL, emails[i]);
            rows[i].put(ContactEntry.COLUMN_PHONE_NUMBER, phones[i]);
            // The coast guard desk is the emergency contact and the harbour office the quick alert one.
            rows[i].put(ContactEntry.COLUMN_EMERGENCY_CONTACT, i == 2 ? 1 : 0);
            rows[i].put(ContactEntry.COLUMN_QUICK_ALERT_CONTACT, i == 0 ? 1 : 0);
        }
        return rows;
    }

    /**
     * One unread and one read inbox email (status 0 and 4) and one sent email (status 3).
     */
    private static ContentValues[] sampleEmails() {
        String[] from = {"harbour.office@example.com", "fleet.manager@example.com", ""};
        String[] to = {"", "", "fleet.manager@example.com"};
        String[] bodies = {
                "Welcome to the demo. Messages from shore appear in this inbox.",
                "Please send the catch report before arriving in port.",
                "Expected in port tomorrow at 06:00."};
        int[] statuses = {0, 4, 3};
        long now = System.currentTimeMillis();
        ContentValues[] rows = new ContentValues[EMAIL_SUBJECTS.length];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new ContentValues();
            rows[i].put(EmailEntry.COLUMN_FROM, from[i]);
            rows[i].put(EmailEntry.COLUMN_TO, to[i]);
            rows[i].put(EmailEntry.COLUMN_SUBJECT, EMAIL_SUBJECTS[i]);
            rows[i].put(EmailEntry.COLUMN_BODY, bodies[i]);
            rows[i].put(EmailEntry.COLUMN_DATE, now - (i + 1) * 3600000L);
            rows[i].put(EmailEntry.COLUMN_STATUS, statuses[i]);
        }
        return rows;
    }

    /**
     * One received weather report (status 103).
     */
    private static ContentValues[] sampleWeather() {
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put(WeatherEntry.COLUMN_TYPE, "Marine forecast");
        values.put(WeatherEntry.COLUMN_LOCATION, DEMO_WEATHER_LOCATION);
        values.put(WeatherEntry.COLUMN_REQUEST_DATE, now - 7200000L);
        values.put(WeatherEntry.COLUMN_REPORT_DATE, now - 3600000L);
        values.put(WeatherEntry.COLUMN_REPORT_CONTENT,
                "Next 24 h: wind SW 15 to 20 kn, waves 1.5 to 2.5 m, isolated showers, visibility good.");
        values.put(WeatherEntry.COLUMN_STATUS, 103);
        return new ContentValues[]{values};
    }

    /**
     * A 4 x 4 forecast grid starting at 14 N 120 E for the current GMT day and hour, coded the way
     * MarlinWeatherMessage stores it: latitude + 90 and longitude in ten-thousandths of a degree as
     * binary text, and the resolution as a 4-bit binary index.
     */
    private static ContentValues[] weatherReports() {
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        ContentValues[] rows = new ContentValues[16];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new ForecastPoint(now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY),
                    binary(14 + 90, 21), binary(120, 22), DEMO_RESOLUTION,
                    160 + i % 8, 10 + 2 * i, 8 + i, 110 + i).toContentValues();
        }
        return rows;
    }

    /**
     * A typhoon east of the demo grid heading north-west, with its 12 h and 24 h forecast points.
     */
    private static ContentValues alertMessage() {
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        return new WeatherAlert(now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
                now.get(Calendar.HOUR_OF_DAY), 0,
                binary(15.5 + 90, 21), binary(122.5, 22), DEMO_TYPHOON_NAME, Integer.toBinaryString(50),
                45, 60, 157,
                12, binary(16.0 + 90, 21), binary(121.5, 22),
                24, binary(16.5 + 90, 21), binary(120.5, 22),
                3, "").toContentValues();
    }

    /**
     * Degrees in ten-thousandths as binary text of the given width, e.g. 104 degrees in 21 bits.
     */
    private static String binary(double degrees, int bits) {
        String digits = Integer.toBinaryString((int) Math.round(degrees * 10000));
        StringBuilder padded = new StringBuilder();
        for (int i = digits.length(); i < bits; i++) {
            padded.append('0');
        }
        return padded.append(digits).toString();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
