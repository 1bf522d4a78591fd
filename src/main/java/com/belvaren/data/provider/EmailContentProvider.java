/*
 * Serves the EMAIL_TABLE SQLite table, plus a summary uri, EMAIL_TABLE/report, that counts rows
 * per EMAIL_STATUS. Ordinary uris follow the collection and item pattern: the table comes from the
 * first path segment, and an item uri ANDs "_id = <n>" onto the caller's selection. Delete and
 * update skip the report uri, and insert accepts only the collection, so the report can only be
 * queried. onCreate must run first to create the database helper. Successful writes notify
 * observers of the uri they were made through.
 */
package com.belvaren.data.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.annotation.NonNull;

public class EmailContentProvider extends ContentProvider {
    private static final int matchCollection = 1;
    private static final int matchItem = 2;
    /**
     * The literal segment "report" cannot clash with the item pattern, because "#" accepts only
     * digits.
     */
    private static final int matchReport = 3;

    private static final UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.belvaren_marlin.data.provider.email", "EMAIL_TABLE", matchCollection);
        uriMatcher.addURI("com.belvaren_marlin.data.provider.email", "EMAIL_TABLE/#", matchItem);
        uriMatcher.addURI("com.belvaren_marlin.data.provider.email", "EMAIL_TABLE/report", matchReport);
    }

    private EmailDatabaseHelper databaseHelper;

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        int code = uriMatcher.match(uri);
        // The report uri is refused here, so a delete through it returns 0 and touches nothing.
        if (code != UriMatcher.NO_MATCH && code != matchReport) {
            SQLiteDatabase sqLiteDatabase = databaseHelper.getWritableDatabase();
            String tableName = uri.getPathSegments().get(0);
            switch (code) {
                case matchItem:
                    String itemSelection = "_id = " + uri.getPathSegments().get(1);
                    // Example: EMAIL_TABLE/4 with a null selection deletes where "_id = 4".
                    selection = (selection == null) ? itemSelection : "(" + selection + ") AND " + itemSelection;
                    break;
            }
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
                    return "vnd.android.cursor.dir/com.belvaren_marlin.data.provider.email/" + uri.getPath();
                default:
                    // Both the item and the report uri get the single-item type, since any matched
                    // code other than the collection lands here.
                    return "vnd.android.cursor.item/com.belvaren_marlin.data.provider.email/" + uri.getPath();
            }
        }
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        long id = 0;
        int code = uriMatcher.match(uri);
        // Only the collection uri inserts; item and report uris return null.
        if (code == matchCollection) {
            String tableName = uri.getPathSegments().get(0);
            SQLiteDatabase sqLiteDatabase = databaseHelper.getWritableDatabase();
            id = sqLiteDatabase.insert(tableName, null, values);

            if (id != -1) {
                getContext().getContentResolver().notifyChange(uri, null, false);
                Uri.Builder builder = uri.buildUpon();
                builder.appendPath(String.valueOf(id));
                // The result is the collection uri plus the new id, e.g. EMAIL_TABLE/21, which the
                // item pattern matches.
                return builder.build();
            }
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        databaseHelper = new EmailDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        int code = uriMatcher.match(uri);
        if (code != UriMatcher.NO_MATCH) {
            String tableName = uri.getPathSegments().get(0);
            // The report code passes through this switch untouched and leaves selection as given,
            // though the report branch below does not use it.
            switch (code) {
                case matchCollection:
                    break;
                case matchItem:
                    String itemSelection = "_id = " + uri.getPathSegments().get(1);
                    selection = (selection == null) ? itemSelection : "(" + selection + ") AND " + itemSelection;
                    break;
            }
            SQLiteDatabase sqLiteDatabase = databaseHelper.getWritableDatabase();
            if (code != matchReport) {
                // Table rows are read with the caller's arguments and no limit, and the cursor is
                // registered on the request uri.
                cursor = sqLiteDatabase.query(tableName, projection, selection, selectionArgs, null, null, sortOrder, null);
                if (cursor != null) {
                    cursor.setNotificationUri(getContext().getContentResolver(), uri);
                }
            }else {
                // report: number of emails per status
                String query = "SELECT EMAIL_STATUS, COUNT(*) FROM EMAIL_TABLE GROUP BY EMAIL_STATUS";
                // The raw SQL ignores projection, selection, selectionArgs and sortOrder. The
                // cursor has two columns, the status and its count, with one row per distinct
                // status.
                cursor = sqLiteDatabase.rawQuery(query,null);
            }
        }
        return cursor;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;
        int code = uriMatcher.match(uri);
        if (code != UriMatcher.NO_MATCH && code != matchReport) {
            SQLiteDatabase sqLiteDatabase = databaseHelper.getWritableDatabase();
            String tableName = uri.getPathSegments().get(0);
            switch (code) {
                case matchItem:
                    String itemSelection = "_id = " + uri.getPathSegments().get(1);
                    selection = (selection == null) ? itemSelection : "(" + selection + ") AND " + itemSelection;
                    break;
            }
            // A collection uri with a null selection updates every row; the count then decides
            // whether observers are notified.
            count = sqLiteDatabase.update(tableName, values, selection, selectionArgs);
            if (count > 0) {
                getContext().getContentResolver().notifyChange(uri, null, false);
            }
        }
        return count;
    }
}
