/*
 * Serves a single SQLite table, vessel_location, through one content uri that has no per-row form,
 * so the caller's selection alone picks the rows for query, update and delete. The uri pattern is
 * registered in onCreate rather than in the static block, so no uri matches until onCreate has
 * run. onCreate also builds the database helper that every operation uses. Writes that change rows
 * notify observers of the request uri, and insert returns the uri with the new id appended.
 */
package com.belvaren.data.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.annotation.NonNull;

public class LocationContentProvider extends ContentProvider {

    private static final UriMatcher uriMatcher;

    /**
     * This is the only matcher code, and its only registered path is vessel_location.
     */
    private static final int matchVesselLocation=1;

    static {
        // The matcher starts empty; addVesselLocationUri adds the pattern during onCreate.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    }

    private LocationDatabaseHelper databaseHelper;

    /**
     * Maps a matched uri to its table; any other uri is rejected.
     */
    private String getTableName(Uri uri){
        // Only delete calls this, and it has already ruled out NO_MATCH, so delete never reaches
        // the exception.
        switch (uriMatcher.match(uri)){
            case matchVesselLocation:
                return "vessel_location";

            default:
                throw  new IllegalArgumentException("Could not match Uri: "+uri);
        }
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        int code = uriMatcher.match(uri);
        if (code != UriMatcher.NO_MATCH) {
            SQLiteDatabase sqLiteDatabase = databaseHelper.getWritableDatabase();
            String tableName = getTableName(uri);
            // There is no row-id form, so a null selection deletes every row in vessel_location.
            count = sqLiteDatabase.delete(tableName, selection, selectionArgs);
            if (count > 0) {
                getContext().getContentResolver().notifyChange(uri, null, false);
            }
        }
        return count;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        long id = 0;
        int code = uriMatcher.match(uri);
        // Only the registered pattern inserts; any other uri returns null.
        if (code == matchVesselLocation) {
            String tableName = uri.getPathSegments().get(0);
            SQLiteDatabase sqLiteDatabase = databaseHelper.getWritableDatabase();
            id = sqLiteDatabase.insert(tableName, null, values);
            if (id != -1) {
                getContext().getContentResolver().notifyChange(uri, null, false);
                Uri.Builder builder = uri.buildUpon();
                // Example: the vessel_location uri with new id 40 becomes .../vessel_location/40.
                builder.appendPath(String.valueOf(id));
                return builder.build();
            }
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        // Registers the pattern before any match can run; because the matcher is static, the
        // pattern stays for the life of the process.
        addVesselLocationUri();
        databaseHelper = new LocationDatabaseHelper(
                getContext());
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = uriMatcher.match(uri);

        if (code != UriMatcher.NO_MATCH) {
            String tableName = uri.getPathSegments().get(0);
            SQLiteDatabase sqLiteDatabase = databaseHelper.getWritableDatabase();

            switch (code) {
                case matchVesselLocation:
                    // Returns the SQLite cursor directly with the caller's selection and ordering;
                    // unmatched uris fall through to null.
                    return sqLiteDatabase.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
            }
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
            // The caller's selection is passed unchanged, so null updates every row.
            count = sqLiteDatabase.update(tableName, values, selection, selectionArgs);
            if (count > 0) {
                getContext().getContentResolver().notifyChange(uri, null, false);
            }
        }
        return count;
    }

    private void addVesselLocationUri(){
        uriMatcher.addURI("com.belvaren_marlin.data.provider.location", "vessel_location", matchVesselLocation);
    }
}
