/*
 * Serves the FORM_SUBMISSIONS SQLite table through a content provider, with a further uri,
 * FORM_SUBMISSIONS/report, that returns how many submissions have each SUBMISSIONS_STATUS. Table
 * access takes the table name from the first path segment, and a numeric second segment restricts
 * the caller's selection to that _id. The report uri is read-only in practice: delete and update
 * reject it, and insert accepts only the collection uri. The helper created in onCreate backs
 * every call, and writes that change rows notify observers of the request uri.
 */
package com.belvaren.data.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.annotation.NonNull;

public class FormsContentProvider extends ContentProvider {
    /**
     * Filled in the static block before any instance exists, so every provider method sees all
     * three patterns.
     */
    private static final UriMatcher uriMatcher;
    private static final int matchCollection = 1;
    private static final int matchItem = 2;
    private static final int matchReport = 3;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.belvaren_marlin.data.provider.forms", "FORM_SUBMISSIONS", matchCollection);
        uriMatcher.addURI("com.belvaren_marlin.data.provider.forms", "FORM_SUBMISSIONS/#", matchItem);
        uriMatcher.addURI("com.belvaren_marlin.data.provider.forms", "FORM_SUBMISSIONS/report", matchReport);
    }

    private FormsDatabaseHelper databaseHelper;

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        int code = uriMatcher.match(uri);
        // Unmatched and report uris both skip the delete and return 0.
        if (code != UriMatcher.NO_MATCH && code != matchReport) {
            String tableName = uri.getPathSegments().get(0);
            switch (code) {
                case matchItem:
                    String itemSelection = "_id = " + uri.getPathSegments().get(1);
                    // For FORM_SUBMISSIONS/8 with selection "user = ?", the clause sent to SQLite
                    // is "(user = ?) AND _id = 8".
                    selection = (selection == null) ? itemSelection : "(" + selection + ") AND " + itemSelection;
                    break;
            }
            SQLiteDatabase sqLiteDatabase = databaseHelper.getWritableDatabase();
            count = sqLiteDatabase.delete(tableName, selection, selectionArgs);
            if (count > 0) {
                getContext().getContentResolver().notifyChange(uri, null, false);
            }
        }
        return count;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        int code = uriMatcher.match(uri);
        if (code != UriMatcher.NO_MATCH) {
            switch (code) {
                case matchCollection:
                    return "vnd.android.cursor.dir/com.belvaren_marlin.data.provider.forms/" + uri.getPath();
                default:
                    // Reached for the item and report codes alike; the type string is a fixed
                    // prefix followed by the uri path.
                    return "vnd.android.cursor.item/com.belvaren_marlin.data.provider.forms/" + uri.getPath();
            }
        }
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        long id = 0;
        int code = uriMatcher.match(uri);
        // An item or report uri skips the insert, and null is returned.
        if (code == matchCollection) {
            String tableName = uri.getPathSegments().get(0);
            id = databaseHelper.getWritableDatabase().insert(tableName, null, values);

            // -1 from SQLiteDatabase.insert means the row was not written, so no change is
            // announced and null is returned.
            if (id != -1) {
                getContext().getContentResolver().notifyChange(uri, null, false);
                Uri.Builder builder = uri.buildUpon();
                builder.appendPath(String.valueOf(id));
                return builder.build();
            }
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        databaseHelper = new FormsDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        int code = uriMatcher.match(uri);
        if (code != UriMatcher.NO_MATCH) {
            String tableName = uri.getPathSegments().get(0);
            switch (code) {
                case matchCollection:
                    break;
                case matchItem:
                    String itemSelection = "_id = " + uri.getPathSegments().get(1);
                    selection = (selection == null) ? itemSelection : "(" + selection + ") AND " + itemSelection;
                    break;
            }
            SQLiteDatabase sqLiteDatabase = databaseHelper.getWritableDatabase();
            // Table rows are fetched with the caller's arguments and no limit; the report path
            // builds its own SQL instead.
            if (code != matchReport) {
                cursor = sqLiteDatabase.query(tableName, projection, selection, selectionArgs, null, null, sortOrder, null);
                if (cursor != null) {
                    cursor.setNotificationUri(getContext().getContentResolver(), uri);
                }
            } else {
                // report: number of submissions per status
                String query = "SELECT SUBMISSIONS_STATUS, COUNT(*) FROM FORM_SUBMISSIONS GROUP BY SUBMISSIONS_STATUS";
                // Each result row holds a status and its count; the caller's projection,
                // selection, arguments and sort order play no part.
                cursor = sqLiteDatabase.rawQuery(query, null);
            }
        }
        return cursor;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;
        int code = uriMatcher.match(uri);
        if (code != UriMatcher.NO_MATCH && code != matchReport) {
            String tableName = uri.getPathSegments().get(0);
            switch (code) {
                case matchItem:
                    String itemSelection = "_id = " + uri.getPathSegments().get(1);
                    selection = (selection == null) ? itemSelection : "(" + selection + ") AND " + itemSelection;
                    break;
            }
            // Returns how many rows matched the combined selection and were changed; nothing is
            // notified when that is zero.
            count = databaseHelper.getWritableDatabase().update(tableName, values, selection, selectionArgs);
            if (count > 0) {
                getContext().getContentResolver().notifyChange(uri, null, false);
            }
        }
        return count;
    }
}
