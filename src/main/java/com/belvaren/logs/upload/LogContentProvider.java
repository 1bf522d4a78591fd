/*
 * Exposes the single LOG_TABLE SQLite table through content URIs. A URI is matched to either the
 * whole table or one row by _id, and its first path segment is used as the table name. All SQLite
 * work goes through the database reached via the LogDatabaseHelper created in onCreate. Row URIs
 * narrow the caller's selection with an _id clause, and inserts return the new row's URI. Writes
 * that change at least one row notify observers of the URI, and query cursors register on that URI
 * so they see those notifications.
 */
package com.belvaren.logs.upload;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.annotation.NonNull;

public class LogContentProvider extends ContentProvider {
    private static final int LOG_TABLE_CODE = 1;
    private static final int LOG_TABLE_ID_CODE = 2;

    private static final UriMatcher URI_MATCHER   = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(LogContract.AUTHORITY, "LOG_TABLE", LOG_TABLE_CODE);
        URI_MATCHER.addURI(LogContract.AUTHORITY, "LOG_TABLE/#", LOG_TABLE_ID_CODE);
    }

    /**
     * Set in onCreate, so it is null until the framework has created the provider; every data
     * method below dereferences it.
     */
    private LogDatabaseHelper databaseHelper;

    @Override
    public int delete(@NonNull Uri uri, String s, String[] args) {
        final int matchedCode = URI_MATCHER.match(uri);
        int deleted = 0;
        if( matchedCode != UriMatcher.NO_MATCH ) {
            // For a matched URI, segment 0 is always "LOG_TABLE", so it serves directly as the
            // table name.
            String table           = uri.getPathSegments().get(0);
            String where           = s;
            final SQLiteDatabase db = databaseHelper.getWritableDatabase();

            switch( matchedCode ) {
                // Falls through to LOG_TABLE_CODE on purpose. The row id is ANDed onto any caller
                // selection, e.g. "TAG = ?" becomes "(TAG = ?) AND _id = 5".
                case LOG_TABLE_ID_CODE:
                    String idWhere = LogContract.LogTable._ID + " = " + uri.getPathSegments().get(1);
                    where = (where != null) ? "(" + where + ") AND " + idWhere : idWhere;
                case LOG_TABLE_CODE:
                    deleted = db.delete(table, where, args);
                    break;
            }

            // Observers are notified only when rows were actually removed; an empty delete stays
            // silent.
            if( deleted > 0 )
                getContext().getContentResolver().notifyChange(uri, null, false);
        }

        return deleted;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        final String base    = "com.belvaren_marlin.log.provider";
        final int matchedCode = URI_MATCHER.match(uri);
        if( matchedCode != UriMatcher.NO_MATCH ) {
            // The table URI gets a dir type and a row URI an item type, both ending in the raw
            // path. For example, /LOG_TABLE/5 gives
            // vnd.android.cursor.item/com.belvaren_marlin.log.provider//LOG_TABLE/5, because
            // getPath already starts with a slash.
            if( matchedCode == LOG_TABLE_CODE )
                return "vnd.android.cursor.dir/" + base + "/" + uri.getPath();
            else
                return "vnd.android.cursor.item/" + base + "/" + uri.getPath();
        }
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues contentValues) {
        final int matchedCode = URI_MATCHER.match(uri);
        // Only the table URI accepts inserts; a row URI returns null without touching the
        // database.
        if( matchedCode == LOG_TABLE_CODE ) {
            String table           = uri.getPathSegments().get(0);
            final SQLiteDatabase db = databaseHelper.getWritableDatabase();
            long id                = db.insert(table, null, contentValues);

            // SQLiteDatabase.insert returns -1 on failure, which is reported as null. Otherwise
            // the row id is appended, e.g. id 42 gives .../LOG_TABLE/42.
            if( id != -1 ) {
                getContext().getContentResolver().notifyChange(uri, null, false);
                Uri.Builder uriBuilder = uri.buildUpon();
                uriBuilder.appendPath(String.valueOf(id));

                return uriBuilder.build();
            } else
                return null;
        } else
            return null;
    }

    @Override
    public boolean onCreate() {
        // SQLiteOpenHelper only creates or opens the file when a data method first asks for a
        // database handle.
        databaseHelper = new LogDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] strings, String s, String[] args, String order) {
        String where             = s;
        int matchedCode           = URI_MATCHER.match(uri);
        if( matchedCode != UriMatcher.NO_MATCH ) {
            String table           = uri.getPathSegments().get(0);
            SQLiteDatabase db       = databaseHelper.getWritableDatabase();

            switch( matchedCode ) {
                // As in delete, the row id narrows any caller selection, and execution falls
                // through to the shared table query.
                case LOG_TABLE_ID_CODE:
                    where = LogContract.LogTable._ID + " = " + uri.getPathSegments().get(1);
                    if( s != null )
                        where = "(" + s + ") AND " + where;
                case LOG_TABLE_CODE:
                    // No GROUP BY, HAVING or limit is passed; LogDataSource puts its LIMIT/OFFSET
                    // paging inside the order string, which reaches SQLite unchanged here.
                    Cursor c = db.query(table, strings, where, args, null, null, order, null);
                    // Registering the URI lets the notifyChange calls from insert, update and
                    // delete reach this cursor's observers.
                    if( c != null )
                        c.setNotificationUri(getContext().getContentResolver(), uri);

                    return c;
            }
        }

        return null;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues contentValues, String s, String[] args) {
        String where        = s;
        int updated         = 0;
        int matchedCode      = URI_MATCHER.match(uri);
        if( matchedCode != UriMatcher.NO_MATCH ) {
            String table           = uri.getPathSegments().get(0);
            final SQLiteDatabase db = databaseHelper.getWritableDatabase();

            switch( matchedCode ) {
                // Same row-id narrowing and fall-through as in delete.
                case LOG_TABLE_ID_CODE:
                    String idWhere = LogContract.LogTable._ID + " = " + uri.getPathSegments().get(1);
                    where = (where != null) ? "(" + where + ") AND " + idWhere : idWhere;
                case LOG_TABLE_CODE:
                    updated = db.update(table, contentValues, where, args);
                    break;
            }

            // As with delete, a notification is sent only when at least one row changed.
            if( updated > 0 )
                getContext().getContentResolver().notifyChange(uri, null, false);
        }

        return updated;
    }
}
