/*
 * Exposes the tables of the Argos database through a content provider, with a collection URI and a
 * numeric row URI registered for every table. Each operation matches the URI, takes the table name
 * from the first path segment, and for a row URI adds a condition on the row id to any caller
 * selection. Writes that change rows notify observers of the URI, and query results are registered
 * for those notifications. Unmatched URIs give null or zero instead of an exception.
 */
package com.belvaren.map.argos.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ArgosContentProvider extends ContentProvider {

    /**
     * The two codes are shared by all tables; the code only tells collection from row, and the
     * table always comes from the path.
     */
    private static final int MATCH_COLLECTION = 1;
    private static final int MATCH_ITEM = 2;

    private static final UriMatcher uriMatcher;

    // matches a numeric row id appended to a table path
    private static final String ID_SUFFIX = "/#";

    static {
        // With NO_MATCH as the root code, any URI not registered below returns NO_MATCH.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        // Every table is registered twice: the bare table path as a collection and the table path
        // plus a numeric segment as a single row.
        uriMatcher.addURI(
                ArgosContract.AUTHORITY,
                ArgosContract.AccountColumns.TABLE_NAME,
                MATCH_COLLECTION);
        uriMatcher.addURI(
                ArgosContract.AUTHORITY,
                ArgosContract.AccountColumns.TABLE_NAME + ID_SUFFIX,
                MATCH_ITEM);

        uriMatcher.addURI(
                ArgosContract.AUTHORITY,
                ArgosContract.TransmitterColumns.TABLE_NAME,
                MATCH_COLLECTION);
        uriMatcher.addURI(
                ArgosContract.AUTHORITY,
                ArgosContract.TransmitterColumns.TABLE_NAME + ID_SUFFIX,
                MATCH_ITEM);

        uriMatcher.addURI(
                ArgosContract.AUTHORITY,
                ArgosContract.SyncAccountColumns.TABLE_NAME,
                MATCH_COLLECTION);
        uriMatcher.addURI(ArgosContract.AUTHORITY,
                ArgosContract.SyncAccountColumns.TABLE_NAME + ID_SUFFIX,
                MATCH_ITEM);

        uriMatcher.addURI(
                ArgosContract.AUTHORITY,
                ArgosContract.AccountTransmitterColumns.TABLE_NAME,
                MATCH_COLLECTION);
        uriMatcher.addURI(
                ArgosContract.AUTHORITY,
                ArgosContract.AccountTransmitterColumns.TABLE_NAME + ID_SUFFIX,
                MATCH_ITEM);

        uriMatcher.addURI(
                ArgosContract.AUTHORITY,
                ArgosContract.SyncTransmittersColumns.TABLE_NAME,
                MATCH_COLLECTION);
        uriMatcher.addURI(
                ArgosContract.AUTHORITY,
                ArgosContract.SyncTransmittersColumns.TABLE_NAME + ID_SUFFIX,
                MATCH_ITEM);

        uriMatcher.addURI(
                ArgosContract.AUTHORITY,
                ArgosContract.LocationColumns.TABLE_NAME,
                MATCH_COLLECTION);
        uriMatcher.addURI(
                ArgosContract.AUTHORITY,
                ArgosContract.LocationColumns.TABLE_NAME + ID_SUFFIX,
                MATCH_ITEM);

        uriMatcher.addURI(
                ArgosContract.AUTHORITY,
                ArgosContract.SyncTransmittersLocationColumns.TABLE_NAME,
                MATCH_COLLECTION);
        uriMatcher.addURI(
                ArgosContract.AUTHORITY,
                ArgosContract.SyncTransmittersLocationColumns.TABLE_NAME + ID_SUFFIX,
                MATCH_ITEM);
    }

    /**
     * Created in onCreate and asked for a database on each operation.
     */
    private ArgosDatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {
        dbHelper = new ArgosDatabaseHelper(getContext());
        // Returning true reports that the provider loaded.
        return true;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        int count = 0;

        int uriType = uriMatcher.match(uri);
        if (uriType != UriMatcher.NO_MATCH) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String table = uri.getPathSegments().get(0);

            String condition = selection;
            if (uriType == MATCH_ITEM) {
                String id = uri.getLastPathSegment();
                // "/#" only matches digits, so the id is numeric. A caller's selection is ANDed in
                // front. For example, LOCATION/42 with "TRANSMITTER_ID = ?" gives "(TRANSMITTER_ID
                // = ?) AND _id = 42".
                condition = BaseColumns._ID + " = " + id;
                if (selection != null)
                    condition = "(" + selection + ") AND " + condition;
            }

            // On a collection URI with a null selection the condition stays null, which
            // SQLiteDatabase.delete treats as all rows.
            count = db.delete(table, condition, selectionArgs);
            // Observers are notified only when at least one row went away, and never with a sync
            // request.
            if (count > 0 && getContext() != null)
                getContext().getContentResolver().notifyChange(uri, null, false);
        }

        return count;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        String type = null;
        int uriType = uriMatcher.match(uri);
        if (uriType != UriMatcher.NO_MATCH) {
            // Collections get the dir MIME prefix and rows the item prefix, both followed by the
            // authority and the URI path.
            if (uriType == MATCH_COLLECTION)
                type = "vnd.android.cursor.dir/" + ArgosContract.AUTHORITY + "/" + uri.getPath();
            else
                type = "vnd.android.cursor.item/" + ArgosContract.AUTHORITY + "/" + uri.getPath();
        }

        return type;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        Uri insertedItemUri = null;
        // -1 is the value SQLiteDatabase.insert returns on failure, so it also serves as the
        // initial not-inserted state.
        long insertedRowId = -1;

        int uriType = uriMatcher.match(uri);
        if (uriType != UriMatcher.NO_MATCH) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String table = uri.getPathSegments().get(0);

            // Only collection URIs insert; a row URI leaves the result null.
            if (uriType == MATCH_COLLECTION) {
                insertedRowId = db.insert(table, null, values);
                // The row URI is built only when there is a context, so with no context null is
                // returned even though the row was written.
                if (insertedRowId != -1 && getContext() != null) {
                    getContext().getContentResolver().notifyChange(uri, null, false);

                    Uri.Builder uriBuilder = uri.buildUpon();
                    // A row id of 7 inserted through .../TRANSMITTER yields .../TRANSMITTER/7,
                    // which matches the row pattern registered above.
                    uriBuilder.appendPath(String.valueOf(insertedRowId));
                    insertedItemUri = uriBuilder.build();
                }
            }
        }

        return insertedItemUri;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        Cursor results = null;
        int uriType = uriMatcher.match(uri);
        if (uriType != UriMatcher.NO_MATCH) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String table = uri.getPathSegments().get(0);

            String condition = selection;
            if (uriType == MATCH_ITEM) {
                String id = uri.getLastPathSegment();
                // Built the same way as in delete, so the row id always applies and a caller
                // selection can only narrow it further.
                condition = BaseColumns._ID + " = " + id;
                if (selection != null)
                    condition = "(" + selection + ") AND " + condition;
            }

            // No grouping or having clause is passed; sorting uses the caller's order.
            results = db.query(table, projection, condition, selectionArgs, null, null, sortOrder);
            // Lets the cursor's observers hear the notifyChange calls made by insert, update and
            // delete for this URI.
            if (getContext() != null)
                results.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return results;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        int count = 0;

        int uriType = uriMatcher.match(uri);
        if (uriType != UriMatcher.NO_MATCH) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String table = uri.getPathSegments().get(0);

            String condition = selection;
            if (uriType == MATCH_ITEM) {
                String id = uri.getLastPathSegment();
                condition = BaseColumns._ID + " = " + id;
                if (selection != null)
                    condition = "(" + selection + ") AND " + condition;
            }

            // A null selection on a collection URI updates every row of the table.
            count = db.update(table, values, condition, selectionArgs);
            if (count > 0 && getContext() != null)
                getContext().getContentResolver().notifyChange(uri, null, false);
        }

        return count;
    }

}
