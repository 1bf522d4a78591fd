/*
 * Serves rows of a SQLite database through content URIs whose first path segment names the table
 * and whose optional second segment is a row _id. A subclass adds its URIs to the shared static
 * matcher and must call init with its authority and helper before any request. Query, delete and
 * update narrow the caller's selection to one row for id URIs, while insert accepts only table
 * URIs. Each write that changes something notifies the request URI, and query cursors watch that
 * URI so they can reload.
 */
package com.belvaren.data.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import androidx.annotation.NonNull;

public abstract class BaseContentProvider extends ContentProvider {

    protected SQLiteOpenHelper dbHelper;
    /**
     * Static, so every subclass adds its URIs to this one matcher. The methods here treat
     * MATCH_TABLE_ID specially and treat any other match as a whole-table URI.
     */
    protected static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    public static final int MATCH_TABLE = 1;
    public static final int MATCH_TABLE_ID = 2;

    private String authority;

    /**
     * Must run before any query, insert, delete or update, because each of them dereferences
     * dbHelper. It must also run before getType, which builds the MIME type from authority.
     */
    public void init(String authority, SQLiteOpenHelper sqLiteOpenHelper) {
        this.authority = authority;
        this.dbHelper = sqLiteOpenHelper;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        int match = uriMatcher.match(uri);
        if (match != UriMatcher.NO_MATCH) {
            String table = uri.getPathSegments().get(0);
            if (match == MATCH_TABLE_ID) {
                String id = uri.getPathSegments().get(1);
                // The caller's selection is kept and the id is ANDed on. For example, "NAME = ?"
                // becomes "(NAME = ?) AND _id = 3".
                String idSelection = "_id = " + id;
                if (selection != null) {
                    selection = "(" + selection + ") AND " + idSelection;
                } else {
                    selection = idSelection;
                }
            }

            // Opens the writable database even for reads, so a first query can trigger creation or
            // upgrade.
            SQLiteDatabase sqLiteDatabase = this.dbHelper.getWritableDatabase();
            cursor = sqLiteDatabase.query(table, projection, selection, selectionArgs, null, null, sortOrder, null);
            if (cursor != null) {
                cursor.setNotificationUri(this.getContext().getContentResolver(), uri);
            }
        }
        return cursor;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        String contentType = null;
        int match = uriMatcher.match(uri);
        if (match != UriMatcher.NO_MATCH) {
            if (match == MATCH_TABLE) {
                // Only table URIs get a type; id URIs and unmatched URIs yield null. getPath()
                // keeps its leading slash, so the result has a double slash after the authority.
                contentType = "vnd.android.cursor.dir/" + authority + "/" + uri.getPath();
            }
        }
        return contentType;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        Uri contentUri = null;
        int match = uriMatcher.match(uri);
        if (match == MATCH_TABLE) {
            String tableName = uri.getPathSegments().get(0);
            SQLiteDatabase sqLiteDatabase = this.dbHelper.getWritableDatabase();

            long id = sqLiteDatabase.insert(tableName, null, values);
            // SQLiteDatabase.insert returns -1 when the row is rejected, for example by a NOT NULL
            // or foreign key rule. In that case nothing is notified and null is returned.
            if (id != -1) {
                this.getContext().getContentResolver().notifyChange(uri, null, false);
                Uri.Builder builder = uri.buildUpon();
                // The new row id is appended, so a URI ending in ALERT_START whose insert got row
                // 5 comes back ending in ALERT_START/5.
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
        if (match != UriMatcher.NO_MATCH) {
            String table = uri.getPathSegments().get(0);
            if (match == MATCH_TABLE_ID) {
                String id = uri.getPathSegments().get(1);
                // The id is written into the SQL text rather than bound, so the caller's ?
                // placeholders still line up with selectionArgs.
                String idSelection = "_id = " + id;
                if (selection != null) {
                    selection = "(" + selection + ") AND " + idSelection;
                } else {
                    selection = idSelection;
                }
            }
            SQLiteDatabase sqLiteDatabase = this.dbHelper.getWritableDatabase();
            rowsAffected = sqLiteDatabase.delete(table, selection, selectionArgs);
            // Observers are notified only when a row was actually removed, so a delete that
            // matches nothing makes no cursor reload.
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
        if (match != UriMatcher.NO_MATCH) {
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
            // Same rule as delete: observers of this URI reload only if at least one row changed.
            if (rowsAffected > 0) {
                this.getContext().getContentResolver().notifyChange(uri, null, false);
            }
        }
        return rowsAffected;
    }
}
