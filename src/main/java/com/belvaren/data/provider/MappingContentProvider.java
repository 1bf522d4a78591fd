/*
 * Backs three SQLite tables, MARKER_TABLE, FISH_RECOMMENDATIONS_TABLE and ZONE_TABLE, with one
 * content authority and two matcher codes shared between them. Each operation reads the table name
 * from the first path segment. For a uri ending in a number, it adds an "_id = <n>" condition to
 * the caller's selection. Insert works only on collection uris and returns the new row's uri,
 * while query, update and delete accept both forms. The helper built in onCreate backs every call,
 * and writes that change rows notify observers of the request uri.
 */
package com.belvaren.data.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.annotation.NonNull;

public class MappingContentProvider extends ContentProvider {
    /**
     * These codes say only whether a row id is present; the table is taken from the uri path, not
     * from them.
     */
    private static final int matchCollection=1;
    private static final int matchItem=2;

    private static final UriMatcher uriMatcher;
    static {
        uriMatcher=new UriMatcher(UriMatcher.NO_MATCH);

        uriMatcher.addURI("com.belvaren_marlin.map.provider", "MARKER_TABLE",matchCollection);
        uriMatcher.addURI("com.belvaren_marlin.map.provider", "MARKER_TABLE/#",matchItem);

        uriMatcher.addURI("com.belvaren_marlin.map.provider", "FISH_RECOMMENDATIONS_TABLE",matchCollection);
        uriMatcher.addURI("com.belvaren_marlin.map.provider", "FISH_RECOMMENDATIONS_TABLE/#",matchItem);

        uriMatcher.addURI("com.belvaren_marlin.map.provider", "ZONE_TABLE",matchCollection);
        uriMatcher.addURI("com.belvaren_marlin.map.provider", "ZONE_TABLE/#",matchItem);
    }

    private MappingDatabaseHelper databaseHelper;

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        int count=0;
        int code=uriMatcher.match(uri);
        if (code!=UriMatcher.NO_MATCH){
            // Matching limits segment 0 to the three table names registered above.
            String tableName=uri.getPathSegments().get(0);
            switch (code){
                case matchItem:
                    String itemSelection= "_id = "+uri.getPathSegments().get(1);
                    // Example: ZONE_TABLE/3 with selection "type = ?" becomes "(type = ?) AND _id
                    // = 3".
                    selection=(selection == null)?itemSelection:"("+selection+") AND "+ itemSelection;
                    break;
            }
            // A collection uri with a null selection empties the table; the return value is the
            // number of rows removed.
            count=databaseHelper.getWritableDatabase().delete(tableName,selection,selectionArgs);
            if (count>0){
                getContext().getContentResolver().notifyChange(uri,null,false);
            }
        }
        return count;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        int code=uriMatcher.match(uri);
        if (code!=UriMatcher.NO_MATCH){
            switch (code){
                case matchCollection:
                    return "vnd.android.cursor.dir/com.belvaren_marlin.map.provider/"+uri.getPath();
                default:
                    // Item uris get the single-row type; an unmatched uri skips the switch and
                    // gets null.
                    return "vnd.android.cursor.item/com.belvaren_marlin.map.provider/"+uri.getPath();
            }
        }
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        // Starts at -1, the failure value of SQLiteDatabase.insert, so an item uri that skips the
        // insert also returns null.
        long id=-1;
        int code=uriMatcher.match(uri);
        if (code!=UriMatcher.NO_MATCH){
            String tableName=uri.getPathSegments().get(0);
            switch (code){
                case matchCollection:
                    id=databaseHelper.getWritableDatabase().insert(tableName,null,values);
                    break;
            }
            if (id!=-1){
                getContext().getContentResolver().notifyChange(uri,null,false);
                Uri.Builder builder=uri.buildUpon();
                // Example: MARKER_TABLE with new id 15 gives MARKER_TABLE/15, which the item
                // pattern matches.
                builder.appendPath(String.valueOf(id));
                return builder.build();
            }
        }

        return null;
    }

    @Override
    public boolean onCreate() {
        databaseHelper=new MappingDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor=null;
        int code=uriMatcher.match(uri);
        if (code!=UriMatcher.NO_MATCH){
            String tableName=uri.getPathSegments().get(0);
            SQLiteDatabase sqLiteDatabase=databaseHelper.getWritableDatabase();
            switch (code){
                case matchCollection:
                    break;
                case matchItem:
                    String itemSelection= "_id = "+ uri.getPathSegments().get(1);
                    selection=(selection == null)?itemSelection:"("+selection+") AND "+ itemSelection;
                    break;
            }
            // No grouping, having or limit is used; for an item uri the id condition is already
            // inside selection.
            cursor=sqLiteDatabase.query(tableName,projection,selection,selectionArgs,null,null,sortOrder,null);
            if (cursor!=null){
                // Lets observers of the cursor hear changes later notified for this uri.
                cursor.setNotificationUri(getContext().getContentResolver(),uri);
            }
        }
        return cursor;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count=0;
        int code=uriMatcher.match(uri);
        if (code!=UriMatcher.NO_MATCH){
            String tableName=uri.getPathSegments().get(0);
            switch (code){
                case matchItem:
                    String itemSelection= "_id = "+uri.getPathSegments().get(1);
                    selection=(selection == null)?itemSelection:"("+selection+") AND "+ itemSelection;
                    break;
            }
            // Only rows that pass the combined selection change, and observers are told only when
            // the count is above zero.
            count=databaseHelper.getWritableDatabase().update(tableName,values,selection,selectionArgs);
            if (count>0){
                getContext().getContentResolver().notifyChange(uri,null,false);
            }
        }
        return count;
    }
}
