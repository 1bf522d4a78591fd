package com.belvaren.cm.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.belvaren.cmdb.DatabaseHelper;

/**
 * CMContentProvider interacts with the database and provides methods for updating and extracting data
 */
public class CMContentProvider extends ContentProvider {
    private static final UriMatcher URI_MATCHER;

    private DatabaseHelper database ;

    private static final int TABLE_MATCH = 1 ;
    private static final int ITEM_MATCH = 2 ;

    static{
      URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

      URI_MATCHER.addURI("com.belvaren_marlin.cm.provider", "REQUEST_TABLE", TABLE_MATCH);
      URI_MATCHER.addURI("com.belvaren_marlin.cm.provider", "REQUEST_TABLE/#", ITEM_MATCH);

      URI_MATCHER.addURI("com.belvaren_marlin.cm.provider", "RECEIVED_TABLE", TABLE_MATCH);
      URI_MATCHER.addURI("com.belvaren_marlin.cm.provider", "RECEIVED_TABLE/#", ITEM_MATCH);

        URI_MATCHER.addURI("com.belvaren_marlin.cm.provider", "REGISTRATION_TABLE", TABLE_MATCH);
        URI_MATCHER.addURI("com.belvaren_marlin.cm.provider", "REGISTRATION_TABLE/#", ITEM_MATCH);

        URI_MATCHER.addURI("com.belvaren_marlin.cm.provider", "EMAIL_TABLE", TABLE_MATCH);
        URI_MATCHER.addURI("com.belvaren_marlin.cm.provider", "EMAIL_TABLE/#", ITEM_MATCH);

        URI_MATCHER.addURI("com.belvaren_marlin.cm.provider", "FILE_TABLE", TABLE_MATCH);
        URI_MATCHER.addURI("com.belvaren_marlin.cm.provider", "FILE_TABLE/#", ITEM_MATCH);

        URI_MATCHER.addURI("com.belvaren_marlin.cm.provider", "WEATHER_REQUEST_TABLE", TABLE_MATCH);
        URI_MATCHER.addURI("com.belvaren_marlin.cm.provider", "WEATHER_REQUEST_TABLE/#", ITEM_MATCH);

        URI_MATCHER.addURI("com.belvaren_marlin.cm.provider", "WEATHER_REPORT_TABLE", TABLE_MATCH);
        URI_MATCHER.addURI("com.belvaren_marlin.cm.provider", "WEATHER_REPORT_TABLE/#", ITEM_MATCH);

        URI_MATCHER.addURI("com.belvaren_marlin.cm.provider", "MARLIN_WEATHER_REPORT_TABLE", TABLE_MATCH);
        URI_MATCHER.addURI("com.belvaren_marlin.cm.provider", "MARLIN_WEATHER_REPORT_TABLE/#", ITEM_MATCH);

        URI_MATCHER.addURI("com.belvaren_marlin.cm.provider", "MARLIN_WEATHER_ALERT_TABLE", TABLE_MATCH);
        URI_MATCHER.addURI("com.belvaren_marlin.cm.provider", "MARLIN_WEATHER_ALERT_TABLE/#", ITEM_MATCH);

        URI_MATCHER.addURI("com.belvaren_marlin.cm.provider", "TRANSFER_TABLE", TABLE_MATCH);
        URI_MATCHER.addURI("com.belvaren_marlin.cm.provider", "TRANSFER_TABLE/#", ITEM_MATCH);

        URI_MATCHER.addURI("com.belvaren_marlin.cm.provider", "FORM_TABLE", TABLE_MATCH);
        URI_MATCHER.addURI("com.belvaren_marlin.cm.provider", "FORM_TABLE/#", ITEM_MATCH);

        URI_MATCHER.addURI("com.belvaren_marlin.cm.provider", "ORPHANS_TABLE", TABLE_MATCH);
        URI_MATCHER.addURI("com.belvaren_marlin.cm.provider", "ORPHANS_TABLE/#", ITEM_MATCH);

        URI_MATCHER.addURI("com.belvaren_marlin.cm.provider", "ZONE_LIST_TABLE", TABLE_MATCH);
        URI_MATCHER.addURI("com.belvaren_marlin.cm.provider", "ZONE_LIST_TABLE/#", ITEM_MATCH);

        URI_MATCHER.addURI("com.belvaren_marlin.cm.provider", "ALERT_TABLE", TABLE_MATCH);
        URI_MATCHER.addURI("com.belvaren_marlin.cm.provider", "ALERT_TABLE/#", ITEM_MATCH);

        URI_MATCHER.addURI("com.belvaren_marlin.cm.provider", "THAILAND_TABLE", TABLE_MATCH);
        URI_MATCHER.addURI("com.belvaren_marlin.cm.provider", "THAILAND_TABLE/#", ITEM_MATCH);
    }
    @Override
    public boolean onCreate() {
        database = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        int uriMatch = URI_MATCHER.match(uri);
        if (uriMatch != UriMatcher.NO_MATCH) {
            final String table = uri.getPathSegments().get(0) ;
            String extraSelection = "" ;
            if(uriMatch == ITEM_MATCH){
                extraSelection = "_ID = "+uri.getPathSegments().get(1);
                if(selection != null){
                    extraSelection = "("+selection+") AND "+extraSelection ;
                }
            }else{
                extraSelection = selection ;
            }
            SQLiteDatabase sqLiteDatabase = database.getWritableDatabase();
            final Cursor result = sqLiteDatabase.query(table,projection,extraSelection,args,null,null,sortOrder,null);
            if (result != null) {
                result.setNotificationUri(getContext().getContentResolver(), uri);
            }
            return result;
        }

        return null;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        int uriMatch = URI_MATCHER.match(uri);
        if (uriMatch != UriMatcher.NO_MATCH) {
            if (uriMatch == TABLE_MATCH) {
                return "vnd.android.cursor.dir/com.belvaren_marlin.cm.provider/" + uri.getPath();
            }
            return "vnd.android.cursor.item/com.belvaren_marlin.cm.provider/" + uri.getPath();
        }

        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues contentValues) {
        int uriMatch = URI_MATCHER.match(uri);
        if (uriMatch == TABLE_MATCH) {
            final String table =  uri.getPathSegments().get(0) ;
           long id = database.getWritableDatabase().insert(table,null,contentValues) ;
           if(id != -1) {
               getContext().getContentResolver().notifyChange(uri, null, false);
               Uri.Builder builder = uri.buildUpon();
               builder.appendPath(String.valueOf(id));
               return builder.build() ;
           }
        }
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] args) {
        int uriMatch = URI_MATCHER.match(uri);
        if (uriMatch != UriMatcher.NO_MATCH) {
            final String table =  uri.getPathSegments().get(0) ;
            String extraSelection = "" ;
            if(uriMatch == ITEM_MATCH){
                extraSelection = "_ID = "+uri.getPathSegments().get(1);
                if(selection != null){
                    extraSelection = "("+selection+") AND "+extraSelection ;
                }
            }else{
                extraSelection = selection ;
            }
            int deletions = database.getWritableDatabase().delete(table,extraSelection,args);
            if(deletions > 0) {
                getContext().getContentResolver().notifyChange(uri, null, false);
            }
            return deletions;
        }
       return 0;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues contentValues, String selection, String[] args) {
        int uriMatch = URI_MATCHER.match(uri);
        if (uriMatch != UriMatcher.NO_MATCH) {
            final String table =  uri.getPathSegments().get(0) ;
            String extraSelection = "" ;
            if(uriMatch == ITEM_MATCH){
                extraSelection = "_ID = "+uri.getPathSegments().get(1);
                if(selection != null){
                    extraSelection = "("+selection+") AND "+extraSelection ;
                }
            }else{
                extraSelection = selection ;
            }
            int updates = database.getWritableDatabase().update(table,contentValues,extraSelection,args);
            if(updates > 0) {
                getContext().getContentResolver().notifyChange(uri, null, false);
            }
            return updates;
        }

        return 0;
    }

}
