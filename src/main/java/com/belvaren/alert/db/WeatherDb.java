/*
 * Wraps the weather and forecast-zone tables in static helpers that all go through the Context's
 * ContentResolver, so each read and write is handled by the provider behind WeatherContract. A
 * weather row moves through status codes held in WEATHER_STATUS: markRequestSent,
 * updateWeatherStatus, updateStatusByCmId and saveReport advance requests, and markReportRead and
 * getStatusSummary work on the report rows that result. Rows are matched by three different keys:
 * the provider _id (in the entry URI or the selection), WEATHER_CLIENT_REQUEST_ID and
 * WEATHER_CM_REQUEST_ID. No state is kept between calls.
 */
package com.belvaren.alert.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.belvaren.db.contract.WeatherContract;
import com.belvaren.contact.model.WeatherRecord;
import com.belvaren.log.AppLogger;

import java.util.ArrayList;
import java.util.Date;

public class WeatherDb {

    private static final String TAG = "WeatherDb";

    /**
     * Updates the row addressed by the record's request id through the entry URI, writing every
     * value from toContentValues. Returns the provider's count of changed rows, or 0 without any
     * provider call when the record has no request id.
     */
    public static int updateWeather(Context context, WeatherRecord weather) {
        Long uriId = weather.getRequestId();
        if (uriId == null) {
            return 0;
        }
        return context.getContentResolver()
                .update(WeatherContract.WeatherEntry.buildUriForId(uriId), weather.toContentValues(), null, null);
    }

    /**
     * Inserts a new row with all of the record's values and returns the URI the provider gives for
     * it. The log line shows the client request id, not the row id.
     */
    public static Uri insertWeather(Context context, @NonNull WeatherRecord weatherRecord) {
        AppLogger.debug(TAG, "Adding weather: " + weatherRecord.getClientRequestId());
        return context.getContentResolver().insert(WeatherContract.WeatherEntry.CONTENT_URI, weatherRecord.toContentValues());
    }

    /**
     * Removes every weather row, as deleteAllWeather does, but discards the deleted count.
     */
    public static void clearWeather(Context context) {
        context.getContentResolver().delete(WeatherContract.WeatherEntry.CONTENT_URI, null, null);
    }

    /**
     * Deletes only the row whose id is in the entry URI and returns how many rows went, 0 if none
     * matched.
     */
    public static int deleteWeather(Context context, long weatherId) {
        return context.getContentResolver()
                .delete(WeatherContract.WeatherEntry.buildUriForId(weatherId), null, null);
    }

    public static int deleteAllWeather(Context context) {
        return context.getContentResolver()
                .delete(WeatherContract.WeatherEntry.CONTENT_URI, null, null);
    }

    /**
     * Sets the status on every row with this client request id except rows already at status 105,
     * which this selection never changes. The CM request id and report content are written only
     * when not null, so a null keeps the stored value. Giving report content also stamps the
     * report date with the current time in milliseconds. Returns the number of rows changed.
     */
    public static int updateWeatherStatus(@NonNull Context context, long clientRequestId, Long requestId, int status, String reportContent) {
        ContentValues values = new ContentValues();

        AppLogger.debug("WDB", "Updating Weather: " + clientRequestId + ", " + requestId + " Status: " + status);
        values.put("WEATHER_STATUS", status);
        if (requestId != null) {
            values.put("WEATHER_CM_REQUEST_ID", requestId);
        }
        if (reportContent != null) {
            values.put("WEATHER_REPORT_CONTENT", reportContent);
            values.put("WEATHER_REPORT_DATE", new Date().getTime());
        }

        return context.getContentResolver()
                .update(WeatherContract.WeatherEntry.CONTENT_URI, values, "WEATHER_CLIENT_REQUEST_ID = ? AND WEATHER_STATUS != 105",
                        new String[]{String.valueOf(clientRequestId)});
    }

    /**
     * Moves a report from unread to read only while it is still unread, matching the given id
     * against the _id column. A second call, or a row in any other status, changes nothing and
     * returns 0.
     */
    public static int markReportRead(Context context, long clientRequestId) {
        ContentValues values = new ContentValues();
        values.put("WEATHER_STATUS", WeatherRecord.STATUS_REPORT_READ);
        return context.getContentResolver()
                .update(WeatherContract.WeatherEntry.CONTENT_URI, values, "_id = ? AND WEATHER_STATUS = ?",
                        new String[]{String.valueOf(clientRequestId), String.valueOf(WeatherRecord.STATUS_REPORT_UNREAD)});
    }

    /**
     * Moves rows of this client request from requested to sent. The status test in the selection
     * leaves rows already sent or answered alone, so repeated calls return 0 after the first.
     */
    public static int markRequestSent(Context context, long clientId) {
        ContentValues values = new ContentValues();
        values.put("WEATHER_STATUS", WeatherRecord.STATUS_SENT);
        return context.getContentResolver()
                .update(WeatherContract.WeatherEntry.CONTENT_URI, values, "WEATHER_CLIENT_REQUEST_ID = ? AND WEATHER_STATUS = ?",
                        new String[]{String.valueOf(clientId), String.valueOf(WeatherRecord.STATUS_REQUESTED)});
    }

    /**
     * Returns only the row with the newest request date by putting LIMIT 1 after the sort order.
     * The caller owns this cursor and must close it.
     */
    public static Cursor getLatestWeatherCursor(Context context) {
        return context.getContentResolver()
                .query(WeatherContract.WeatherEntry.CONTENT_URI, null, null, null,
                        "WEATHER_REQUEST_DATE DESC LIMIT 1");
    }

    /**
     * Reads one column of the forecast zone addressed by id. Returns null when the provider gives
     * no cursor or no row, and closes any cursor it got. getZoneCode, getAreaName and
     * getSubareaName repeat this with a different column.
     */
    public static String getZoneName(Context context, long zoneId) {
        Cursor cursor = context.getContentResolver()
                .query(WeatherContract.ForecastZoneEntry.buildUriForId(zoneId), new String[]{"NOAAFORECASTZONE_ZONE_NAME"}, null, null, null);
        String retValue = null;
        if (cursor != null && cursor.moveToFirst()) {
            retValue = cursor.getString(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return retValue;
    }

    public static String getZoneCode(Context context, long zoneId) {
        Cursor cursor = context.getContentResolver()
                .query(WeatherContract.ForecastZoneEntry.buildUriForId(zoneId), new String[]{"NOAAFORECASTZONE_ZONE_CODE"}, null, null, null);
        String retValue = null;
        if (cursor != null && cursor.moveToFirst()) {
            retValue = cursor.getString(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return retValue;
    }

    public static String getAreaName(Context context, long zoneId) {
        Cursor cursor = context.getContentResolver()
                .query(WeatherContract.ForecastZoneEntry.buildUriForId(zoneId), new String[]{"NOAAFORECASTZONE_AREA_NAME"}, null, null, null);
        String retValue = null;
        if (cursor != null && cursor.moveToFirst()) {
            retValue = cursor.getString(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return retValue;
    }

    public static String getSubareaName(Context context, long zoneId) {
        Cursor cursor = context.getContentResolver()
                .query(WeatherContract.ForecastZoneEntry.buildUriForId(zoneId), new String[]{"NOAAFORECASTZONE_SUBAREA_NAME"}, null, null, null);
        String retValue = null;
        if (cursor != null && cursor.moveToFirst()) {
            retValue = cursor.getString(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return retValue;
    }

    /**
     * Builds a tab-indented text summary of the per-status counts read from REPORT_CONTENT_URI.
     * Statuses not named in the switch are ignored. If one status came back on two rows, the later
     * count would replace the earlier one.
     */
    public static String getStatusSummary(Context context) {
        StringBuilder buffer = new StringBuilder();
        int readReports = 0;
        int unreadReports = 0;
        int reqReceived = 0;
        int reqSent = 0;
        int reqPending = 0;

        // each row holds a status code and the number of entries with that status
        Cursor cursor = context.getContentResolver().query(WeatherContract.WeatherEntry.REPORT_CONTENT_URI, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    int status = cursor.getInt(0);
                    switch (status) {
                        case WeatherRecord.STATUS_REQUESTED:
                            reqPending = cursor.getInt(1);
                            break;
                        case WeatherRecord.STATUS_SENT:
                            reqSent = cursor.getInt(1);
                            break;
                        case WeatherRecord.STATUS_REPORT_UNREAD:
                            unreadReports = cursor.getInt(1);
                            break;
                        case WeatherRecord.STATUS_REPORT_READ:
                            readReports = cursor.getInt(1);
                            break;
                        case WeatherRecord.STATUS_ANSWERED:
                            reqReceived = cursor.getInt(1);
                            break;
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        // The total adds read, unread, pending and sent counts; answered rows are printed under
        // Received but are not part of it. Example: 2 read, 1 unread, 3 pending, 4 sent and 5
        // answered give a total of 10.
        int total = readReports + unreadReports + reqPending + reqSent;


        buffer.append("Weather Report\n\n");
        buffer.append("\tTotal Entries: ").append(total).append("\n");

        buffer.append("\tReports:\n");
        buffer.append("\t\tRead: ").append(readReports).append("\n");
        buffer.append("\t\tUnread: ").append(unreadReports).append("\n");

        buffer.append("\tRequests:\n");
        buffer.append("\t\tSent: ").append(reqSent).append("\n");
        buffer.append("\t\tPending: ").append(reqPending).append("\n");
        buffer.append("\t\tReceived: ").append(reqReceived);

        buffer.append("\n\n");
        return buffer.toString();
    }

    /**
     * Like updateWeatherStatus, but keyed by the CM request id and with no status guard, so rows
     * at any status, 105 included, are overwritten. A null cmRequestId becomes the string "null"
     * in the selection argument.
     */
    public static int updateStatusByCmId(Context context, Long cmRequestId, int status, String reportContent) {
        ContentValues values = new ContentValues();

        AppLogger.debug("WDB", "Updating Weather: " + cmRequestId + " Status: " + status);
        values.put("WEATHER_STATUS", status);
        if (reportContent != null) {
            values.put("WEATHER_REPORT_CONTENT", reportContent);
            values.put("WEATHER_REPORT_DATE", System.currentTimeMillis());
        }

        Uri contentUri = WeatherContract.WeatherEntry.CONTENT_URI;
        int update = context.getContentResolver()
                .update(contentUri, values, "WEATHER_CM_REQUEST_ID = ?",
                        new String[]{String.valueOf(cmRequestId)});
        return update;
    }

    /**
     * Collects the CM request ids of rows still in the requested status. Returns null when the
     * provider gives no cursor or no rows at all, but an empty list when rows exist and every id
     * is null or blank. A non-numeric id makes Long.parseLong throw, and the finally block still
     * closes the cursor.
     */
    public static ArrayList<Long> getPendingRequestIds(Context context) {
        Cursor cursor = context.getContentResolver()
                .query(WeatherContract.WeatherEntry.CONTENT_URI,
                        new String[]{"WEATHER_CM_REQUEST_ID"},
                        "WEATHER_STATUS = ?",
                        new String[]{String.valueOf(WeatherRecord.STATUS_REQUESTED)},
                        null);
        ArrayList<Long> cmIds = new ArrayList<>();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        String cmId = cursor.getString(0);
                        if (cmId != null && cmId.trim().length() > 0) {
                            cmIds.add(Long.parseLong(cmId));
                        }
                        cursor.moveToNext();
                    }
                } else {
                    return null;
                }
            } finally {
                cursor.close();
            }
        } else {
            return null;
        }
        return cmIds;
    }

    /**
     * Turns a received report into a new unread report row and marks the request answered. Nothing
     * happens when report is null or when no row has this client request id.
     */
    public static void saveReport(Context context, long clientRequestId, String report) {
        if (report != null) {
            AppLogger.debug(TAG, "forecast != null");

            // Only location, request date and type are read, so these three columns are all that
            // the new row copies from the request.
            Cursor c = context.getContentResolver()
                    .query(WeatherContract.WeatherEntry.CONTENT_URI,
                            new String[]{
                                    "WEATHER_LOCATION",
                                    "WEATHER_REQUEST_DATE",
                                    "WEATHER_TYPE"},
                            "WEATHER_CLIENT_REQUEST_ID = ?",
                            new String[]{
                                    String.valueOf(clientRequestId)
                            },
                            null);

            if (c != null) {
                AppLogger.debug(TAG, "cursor != null" + c.getCount());
                if (c.moveToFirst()) {
                    ContentValues values = new ContentValues();
                    // Each value is copied as a string through getString, whatever the column's
                    // stored type. The first matching row is used even if several share the client
                    // request id.
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        values.put(c.getColumnName(i), c.getString(i));
                    }
                    values.put("WEATHER_REPORT_CONTENT", report);
                    values.put("WEATHER_REPORT_DATE", new Date().getTime());
                    values.put("WEATHER_STATUS", WeatherRecord.STATUS_REPORT_UNREAD);

                    // The insert comes before the update. The copied values hold no client request
                    // id, and the update below sets every row with that id to answered.
                    context.getContentResolver()
                            .insert(WeatherContract.WeatherEntry.CONTENT_URI, values);
                    ContentValues update = new ContentValues();
                    update.put("WEATHER_STATUS", WeatherRecord.STATUS_ANSWERED);
                    context.getContentResolver()
                            .update(WeatherContract.WeatherEntry.CONTENT_URI,
                                    update,
                                    "WEATHER_CLIENT_REQUEST_ID = ?",
                                    new String[]{
                                            String.valueOf(clientRequestId)
                                    });
                }
                c.close();
            }
        }
    }

    /**
     * Loads one record from the given URI through WeatherRecord.fromCursor. The finally block
     * closes the cursor whether that call returns or throws. A null cursor is passed to fromCursor
     * as is.
     */
    public static WeatherRecord getWeatherFromUri(Context context, Uri weatherEntryUri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(weatherEntryUri, null, null, null, null);
            return WeatherRecord.fromCursor(cursor);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

}
