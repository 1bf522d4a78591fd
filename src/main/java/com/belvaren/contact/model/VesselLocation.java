/*
 * Describes one vessel position row and where it lives. CONTENT_URI joins the content scheme,
 * AUTHORITY and PATH, and the COLUMN_ constants name the provider's columns. fromCursor reads the
 * first row into an object, and toContentValues writes the same four fields under the same column
 * names, so a row read and written back keeps its values. Latitude and longitude are held as
 * strings, not numbers.
 */
package com.belvaren.contact.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import androidx.annotation.Nullable;

/**
 * Implementing BaseColumns only brings in the _ID and _COUNT column names; this class neither
 * reads nor writes them.
 */
public class VesselLocation implements BaseColumns {

    public static final String AUTHORITY = "com.belvaren_marlin.data.provider.location";
    public static final String PATH = "vessel_location";
    public static final Uri CONTENT_URI = new Uri.Builder()
                                                    .scheme(ContentResolver.SCHEME_CONTENT)
                                                    .authority(AUTHORITY)
                                                    .path(PATH)
                                                    .build();

    /**
     * Timestamp is stored under this name, not under a plain "timestamp" column.
     */
    public static final String COLUMN_TIMESTAMP = "location_timestamp";
    public static final String COLUMN_LATITUDE = "latitude";
    public static final String COLUMN_LONGITUDE = "longitude";
    public static final String COLUMN_SOURCE = "source";
    public static final String SOURCE_VMS = "vms";

    private long timestamp;
    private String latitude;
    private String longitude;
    private String source;

    public VesselLocation(long timestamp, String latitude, String longitude, String source) {
        this.timestamp = timestamp;
        this.latitude = latitude;
        this.longitude = longitude;
        this.source = source;
    }

    /**
     * Only the first row is read, and a null or empty cursor yields null. Unlike
     * Submission.fromCursor, the cursor is left open, so the caller still owns and closes it.
     */
    public static @Nullable VesselLocation fromCursor(@Nullable Cursor cursor) {
        if (cursor != null && cursor.moveToFirst()) {
            return new VesselLocation(
                    cursor.getLong(cursor.getColumnIndex(COLUMN_TIMESTAMP)),
                    cursor.getString(cursor.getColumnIndex(COLUMN_LATITUDE)),
                    cursor.getString(cursor.getColumnIndex(COLUMN_LONGITUDE)),
                    cursor.getString(cursor.getColumnIndex(COLUMN_SOURCE))
            );
        } else {
            return null;
        }
    }

    public String getLongitude() {
        return longitude;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Only the four data columns are put; no _ID entry is included.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(COLUMN_TIMESTAMP, timestamp);
        values.put(COLUMN_LATITUDE, latitude);
        values.put(COLUMN_LONGITUDE, longitude);
        values.put(COLUMN_SOURCE, source);
        return values;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }


    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }
}
