/*
 * Serves one SQLite table, CONTACT, as a content provider. Collection uris act on the whole table,
 * and CONTACT/<number> limits the operation to the row with that _id by joining it onto any caller
 * selection with AND. The table name is read from the first path segment, so it is CONTACT once
 * matching passes. onCreate must run first because it creates the database helper shared by every
 * operation. Writes that change rows notify observers of the request uri, and query cursors are
 * registered on that uri.
 */
package com.belvaren.data.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;

public class ContactContentProvider extends ContentProvider {

    private static final int matchCollection = 1;
    private static final int matchItem = 2;

    private static final UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.belvaren_marlin.data.provider.contact", "CONTACT", matchCollection);
        uriMatcher.addURI("com.belvaren_marlin.data.provider.contact", "CONTACT/#", matchItem);
    }

    /**
     * Created in onCreate; each operation asks it for a writable database, query included.
     */
    private ContactDatabaseHelper databaseHelper;

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        int code = uriMatcher.match(uri);
        if (code != UriMatcher.NO_MATCH) {
            String tableName = uri.getPathSegments().get(0);
            switch (code) {
                case matchItem:
                    // Example: CONTACT/5 with selection "name = ?" becomes "(name = ?) AND _id =
                    // 5"; the parentheses keep an OR in the caller's clause from bypassing the id
                    // check.
                    String itemSelection = "_id = " + uri.getPathSegments().get(1);
                    selection = (selection == null) ? itemSelection : "(" + selection + ") AND " + itemSelection;
                    break;
            }
            // Returns the number of rows removed; for a collection uri with a null selection that
            // is every row.
            count = databaseHelper.getWritableDatabase().delete(tableName, selection, selectionArgs);
            if (count > 0) {
                getContext().getContentResolver().notifyChange(uri, null, false);
            }
        }
        return count;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        int code = uriMatcher.match(uri);
        switch (code) {
            case matchCollection:
                // Only the collection pattern gets a type, built from a fixed prefix followed by
                // the uri path; item uris and unmatched ones fall through to null.
                return "vnd.android.cursor.dir/com.belvaren_marlin.data.provider.contact/" + uri.getPath();
        }
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        long id = 0;
        int code = uriMatcher.match(uri);
        // Item uris are refused here, so an insert can target only the whole table.
        if (code == matchCollection) {
            String tableName = uri.getPathSegments().get(0);
            id = databaseHelper.getWritableDatabase().insert(tableName, null, values);
            // -1 is what SQLiteDatabase.insert returns when the row could not be added; in that
            // case nothing is notified and null is returned.
            if (id != -1) {
                getContext().getContentResolver().notifyChange(uri, null, false);
                Uri.Builder builder = uri.buildUpon();
                // The result names the new row, e.g. CONTACT plus id 9 gives CONTACT/9, which
                // query, update and delete accept as an item uri.
                builder.appendPath(String.valueOf(id));
                return builder.build();
            }
        }

        return null;
    }

    @Override
    public boolean onCreate() {
        databaseHelper = new ContactDatabaseHelper(getContext());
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
            // Reads go through the writable database, and the trailing null means no row limit.
            cursor = databaseHelper.getWritableDatabase().query(tableName, projection, selection, selectionArgs, null, null, sortOrder, null);
            if (cursor != null) {
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
            }
        }
        return cursor;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;
        int code = uriMatcher.match(uri);
        if (code != UriMatcher.NO_MATCH) {
            String tableName = uri.getPathSegments().get(0);
            switch (code) {
                case matchItem:
                    String itemSelection = "_id = " + uri.getPathSegments().get(1);
                    selection = (selection == null) ? itemSelection : "(" + selection + ") AND " + itemSelection;
                    break;
            }
            // Returns the number of changed rows; observers are told only when it is above zero.
            count = databaseHelper.getWritableDatabase().update(tableName, values, selection, selectionArgs);
            if (count > 0) {
                getContext().getContentResolver().notifyChange(uri, null, false);
            }
        }
        return count;
    }
}
