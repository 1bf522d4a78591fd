/*
 * Exposes three SQLite tables, ALERT_START, ALERT_END_CANCEL and ALERT_TYPE, through one content
 * authority, and takes the table name straight from the first path segment of each uri. Each
 * operation first matches the uri. A collection uri acts on the whole table, and a uri ending in a
 * number narrows the caller's selection to that row's _id. onCreate must run before any other call
 * because it builds the database helper the other methods use. Successful writes notify observers
 * of the uri, and query cursors register on that uri so they hear those notifications.
 */
package com.belvaren.data.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class AlertContentProvider extends ContentProvider {
    /**
     * Codes returned by the matcher, shared by all three tables, so a code tells only whether a
     * row id is present and never which table is meant.
     */
    private static final int matchCollection = 1;
    private static final int matchItem = 2;

    private static final UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.belvaren_marlin.data.provider.alert", "ALERT_START", matchCollection);
        uriMatcher.addURI("com.belvaren_marlin.data.provider.alert", "ALERT_START/#", matchItem);
        uriMatcher.addURI("com.belvaren_marlin.data.provider.alert", "ALERT_END_CANCEL", matchCollection);
        uriMatcher.addURI("com.belvaren_marlin.data.provider.alert", "ALERT_END_CANCEL/#", matchItem);
        uriMatcher.addURI("com.belvaren_marlin.data.provider.alert", "ALERT_TYPE", matchCollection);
        uriMatcher.addURI("com.belvaren_marlin.data.provider.alert", "ALERT_TYPE/#", matchItem);
    }

    /**
     * Set in onCreate and shared by every operation; each call asks it for a database instead of
     * keeping one.
     */
    private AlertDatabaseHelper databaseHelper;

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        int code = uriMatcher.match(uri);
        if (code != UriMatcher.NO_MATCH) {
            SQLiteDatabase sqLiteDatabase = databaseHelper.getWritableDatabase();
            // Matching ensures segment 0 is one of the three registered table names, so it is
            // passed to SQLite as the table.
            String tableName = uri.getPathSegments().get(0);
            switch (code) {
                case matchItem:
                    // "#" matches digits only, so this segment is numeric. For "ALERT_TYPE/7" with
                    // selection "a = ?", the result is "(a = ?) AND _id = 7".
                    String itemSelection = "_id = " + uri.getPathSegments().get(1);
                    selection = (selection == null) ? itemSelection : "(" + selection + ") AND " + itemSelection;
                    break;
            }
            // For a collection uri with a null selection, every row in the table is deleted; the
            // count is the number of rows removed.
            count = sqLiteDatabase.delete(tableName, selection, selectionArgs);
            // Observers are told only when a row actually changed; the null observer excludes no
            // one and false requests no sync.
            if (count > 0 && getContext() != null) {
                getContext().getContentResolver().notifyChange(uri, null, false);
            }
        }
        return count;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // No MIME type is reported for any uri of this provider.
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        // -1 is also what SQLiteDatabase.insert returns on failure, so the single check below
        // covers both a failed insert and an item uri, which skips the insert.
        long id = -1;
        int code = uriMatcher.match(uri);
        if (code != UriMatcher.NO_MATCH) {
            SQLiteDatabase sqLiteDatabase = databaseHelper.getWritableDatabase();
            String tableName = uri.getPathSegments().get(0);

            switch (code) {
                case matchCollection:
                    // Only collection uris insert; the values are written as given, with no
                    // null-column hack.
                    id = sqLiteDatabase.insert(tableName, null, values);
                    break;
            }

            if (id != -1 && getContext() != null) {
                getContext().getContentResolver().notifyChange(uri, null, false);
                // The new row's uri is the collection uri plus the row id, e.g. ALERT_TYPE with id
                // 12 becomes ALERT_TYPE/12, which this provider matches as an item.
                Uri.Builder builder = uri.buildUpon();
                builder.appendPath(String.valueOf(id));
                return builder.build();
            }
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        databaseHelper = new AlertDatabaseHelper(getContext());
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = uriMatcher.match(uri);
        if (code != UriMatcher.NO_MATCH) {
            String tableName = uri.getPathSegments().get(0);
            // Reads use the readable database, while delete, insert and update use the writable
            // one.
            SQLiteDatabase sqLiteDatabase = databaseHelper.getReadableDatabase();
            switch (code) {
                case matchCollection:
                    break;
                case matchItem:
                    // Example: ALERT_START/3 with a null selection gives the clause "_id = 3".
                    String itemSelection = "_id = " + uri.getPathSegments().get(1);
                    selection = (selection == null) ? itemSelection : "(" + selection + ") AND " + itemSelection;
                    break;
            }

            // No grouping, having or limit is applied; unmatched uris never reach here and get
            // null below.
            Cursor cursor = sqLiteDatabase.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
            if (cursor != null && getContext() != null) {
                // Registers the cursor on this uri so its observers hear changes later notified
                // for the same uri.
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
            }
            return cursor;
        }
        return null;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;
        int code = uriMatcher.match(uri);
        if (code != UriMatcher.NO_MATCH) {
            SQLiteDatabase sqLiteDatabase = databaseHelper.getWritableDatabase();
            String tableName = uri.getPathSegments().get(0);
            switch (code) {
                case matchItem:
                    String itemSelection = "_id = " + uri.getPathSegments().get(1);
                    selection = (selection == null) ? itemSelection : "(" + selection + ") AND " + itemSelection;
                    break;
            }
            // Without a row id the caller's selection alone decides which rows change, and a null
            // selection updates every row.
            count = sqLiteDatabase.update(tableName, values, selection, selectionArgs);
            if (count > 0 && getContext() != null) {
                getContext().getContentResolver().notifyChange(uri, null, false);
            }
        }
        return count;
    }
}
