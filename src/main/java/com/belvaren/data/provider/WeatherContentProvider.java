/*
 * Routes content URIs under one weather authority to tables of a WeatherDatabaseHelper database.
 * The weather table and the forecast zone table can be reached by table or by row id, the zone
 * table can be grouped by a column named in the URI, and a fixed report counts weather rows per
 * status. In every route the first path segment names the table, and row-id URIs narrow the
 * caller's selection to one _id. Inserts accept only table URIs, while delete and update accept
 * every route except the report; each write that changes rows notifies the request URI.
 */
package com.belvaren.data.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.annotation.NonNull;

public class WeatherContentProvider extends ContentProvider {

    private WeatherDatabaseHelper dbHelper;
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int MATCH_TABLE = 1;
    private static final int MATCH_TABLE_ID = 2;
    private static final int MATCH_DISTINCT = 3;
    private static final int MATCH_REPORT = 4;

    static {
        uriMatcher.addURI("com.belvaren_marlin.data.provider.weather", "WEATHER_TABLE", MATCH_TABLE);
        // # matches only digits, so the id later written into the SQL is numeric.
        uriMatcher.addURI("com.belvaren_marlin.data.provider.weather", "WEATHER_TABLE/#", MATCH_TABLE_ID);

        uriMatcher.addURI("com.belvaren_marlin.data.provider.weather", "NOAAFORECASTZONE_TABLE", MATCH_TABLE);
        uriMatcher.addURI("com.belvaren_marlin.data.provider.weather", "NOAAFORECASTZONE_TABLE/#", MATCH_TABLE_ID);
        // * takes any single segment, and query uses it as the column to group by.
        uriMatcher.addURI("com.belvaren_marlin.data.provider.weather", "NOAAFORECASTZONE_TABLE/DISTINCT/*", MATCH_DISTINCT);

        // The segment report contains no digits, so the WEATHER_TABLE/# pattern never claims it.
        uriMatcher.addURI("com.belvaren_marlin.data.provider.weather", "WEATHER_TABLE/report", MATCH_REPORT);
    }

    @Override
    public boolean onCreate() {
        // SQLiteOpenHelper opens the file only on the first get...Database call, so no disk work
        // happens here.
        this.dbHelper = new WeatherDatabaseHelper(this.getContext());
        return true;
    }

    //weather table: "WEATHER_TABLE"
    //NOAA table: "NOAAFORECASTZONE_TABLE"
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        int match = uriMatcher.match(uri);
        if (match != UriMatcher.NO_MATCH) {
            String table = uri.getPathSegments().get(0);
            String groupBy = null;
            if (match == MATCH_TABLE_ID) {
                String id = uri.getPathSegments().get(1);
                String idSelection = "_id = " + id;
                // The caller's selection is kept and the id is ANDed on. For example, "STATUS = ?"
                // becomes "(STATUS = ?) AND _id = 7".
                if (selection != null) {
                    selection = "(" + selection + ") AND " + idSelection;
                } else {
                    selection = idSelection;
                }
            } else if (match == MATCH_DISTINCT) {
                // Grouping on the named column yields one row per distinct value. For example,
                // .../NOAAFORECASTZONE_TABLE/DISTINCT/ZONE groups by "ZONE". Quoting keeps the
                // segment a single identifier.
                groupBy = quoteIdentifier(uri.getPathSegments().get(2));
            }

            SQLiteDatabase sqLiteDatabase = this.dbHelper.getReadableDatabase();
            if (match != MATCH_REPORT) {
                cursor = sqLiteDatabase.query(table, projection, selection, selectionArgs, groupBy, null, sortOrder, null);
                if (cursor != null) {
                    cursor.setNotificationUri(this.getContext().getContentResolver(), uri);
                }
            } else {
                // The report ignores projection, selection, selectionArgs and sortOrder and
                // returns two columns: WEATHER_STATUS and its row count. No notification URI is
                // set, so this cursor is not told of later changes.
                String sql = "SELECT WEATHER_STATUS, COUNT(*) FROM WEATHER_TABLE GROUP BY WEATHER_STATUS";
                cursor = sqLiteDatabase.rawQuery(sql,null);
            }
        }
        return cursor;
    }

    private static String quoteIdentifier(String name) {
        // Doubles each embedded double quote and wraps the whole name in quotes, so a"b becomes
        // "a""b".
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    @Override
    public String getType(@NonNull Uri uri) {
        String contentType = null;
        int match = uriMatcher.match(uri);
        if (match != UriMatcher.NO_MATCH) {
            if (match == MATCH_TABLE) {
                // getPath() starts with "/", so WEATHER_TABLE gives
                // "vnd.android.cursor.dir/com.belvaren_marlin.data.provider.weather//WEATHER_TABLE".
                contentType = "vnd.android.cursor.dir/com.belvaren_marlin.data.provider.weather/" + uri.getPath();
            } else {
                // Every other match, including DISTINCT and report URIs, is typed as a single
                // item.
                contentType = "vnd.android.cursor.item/com.belvaren_marlin.data.provider.weather/" + uri.getPath();
            }
        }
        return contentType;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        Uri contentUri = null;
        int match = uriMatcher.match(uri);
        // Row-id, DISTINCT and report URIs all return null here.
        if (match == MATCH_TABLE) {
            String tableName = uri.getPathSegments().get(0);
            SQLiteDatabase sqLiteDatabase = this.dbHelper.getWritableDatabase();

            long id = sqLiteDatabase.insert(tableName, null, values);
            // A result of -1 means SQLite rejected the row; the caller then gets null and nothing
            // is notified.
            if (id != -1) {
                this.getContext().getContentResolver().notifyChange(uri, null, false);
                Uri.Builder builder = uri.buildUpon();
                builder.appendPath(String.valueOf(id));
                contentUri = builder.build();
            }
        }
        return contentUri;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        int rowsAffected = 0;
        int match = uriMatcher.match(uri);
        // A DISTINCT URI passes this check and acts on the whole NOAAFORECASTZONE_TABLE as
        // filtered by selection; its column segment is not used.
        if (match != UriMatcher.NO_MATCH && match != MATCH_REPORT) {
            String table = uri.getPathSegments().get(0);
            if (match == MATCH_TABLE_ID) {
                String id = uri.getPathSegments().get(1);
                String idSelection = "_id = " + id;
                if (selection != null) {
                    selection = "(" + selection + ") AND " + idSelection;
                } else {
                    selection = idSelection;
                }
            }
            SQLiteDatabase sqLiteDatabase = this.dbHelper.getWritableDatabase();
            rowsAffected = sqLiteDatabase.delete(table, selection, selectionArgs);
            if (rowsAffected > 0) {
                this.getContext().getContentResolver().notifyChange(uri, null, false);
            }
        }
        return rowsAffected;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rowsAffected = 0;
        int match = uriMatcher.match(uri);
        // As in delete, report URIs change nothing and return 0.
        if (match != UriMatcher.NO_MATCH && match != MATCH_REPORT) {
            String table = uri.getPathSegments().get(0);
            if (match == MATCH_TABLE_ID) {
                String id = uri.getPathSegments().get(1);
                String idSelection = "_id = " + id;
                if (selection != null) {
                    selection = "(" + selection + ") AND " + idSelection;
                } else {
                    selection = idSelection;
                }
            }
            SQLiteDatabase sqLiteDatabase = this.dbHelper.getWritableDatabase();
            rowsAffected = sqLiteDatabase.update(table, values, selection, selectionArgs);
            if (rowsAffected > 0) {
                this.getContext().getContentResolver().notifyChange(uri, null, false);
            }
        }
        return rowsAffected;
    }
}
