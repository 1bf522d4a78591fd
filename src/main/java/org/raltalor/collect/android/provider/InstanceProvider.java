package org.raltalor.collect.android.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.belvaren.data.provider.BaseContentProvider;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.raltalor.collect.android.Collect;

/**
 * Serves the instances table of METADATA_PATH/instances.db. Deleting a row also deletes the
 * folder holding its instance file and attachments.
 */
public class InstanceProvider extends BaseContentProvider {

    static {
        uriMatcher.addURI(InstanceProviderAPI.AUTHORITY, "instances", MATCH_TABLE);
        uriMatcher.addURI(InstanceProviderAPI.AUTHORITY, "instances/#", MATCH_TABLE_ID);
    }

    @Override
    public boolean onCreate() {
        init(InstanceProviderAPI.AUTHORITY, new DatabaseHelper(getContext()));
        return true;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        switch (uriMatcher.match(uri)) {
            case MATCH_TABLE:
                return InstanceProviderAPI.InstanceColumns.CONTENT_TYPE;
            case MATCH_TABLE_ID:
                return InstanceProviderAPI.InstanceColumns.CONTENT_ITEM_TYPE;
            default:
                return null;
        }
    }

    /**
     * A new row is an incomplete draft dated now unless the values say otherwise.
     */
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        ContentValues row = values == null ? new ContentValues() : new ContentValues(values);
        if (!row.containsKey("date")) {
            row.put("date", System.currentTimeMillis());
        }
        if (!row.containsKey("status")) {
            row.put("status", "incomplete");
        }
        return super.insert(uri, row);
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        Cursor c = query(uri, new String[]{"instanceFilePath"}, selection, selectionArgs, null);
        if (c != null) {
            while (c.moveToNext()) {
                if (c.getString(0) != null) {
                    FileUtils.deleteQuietly(new File(c.getString(0)).getParentFile());
                }
            }
            c.close();
        }
        return super.delete(uri, selection, selectionArgs);
    }

    /**
     * The instances table with exactly the columns Instance reads and writes.
     */
    static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, Collect.METADATA_PATH + File.separator + "instances.db", null, 1);
        }

        @Override
        public SQLiteDatabase getWritableDatabase() {
            // The database lives on the external storage, whose folder may not exist yet.
            new File(Collect.METADATA_PATH).mkdirs();
            return super.getWritableDatabase();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE instances ("
                    + "_id INTEGER PRIMARY KEY, "
                    + "displayName TEXT NOT NULL, "
                    + "submissionUri TEXT, "
                    + "instanceFilePath TEXT NOT NULL, "
                    + "jrFormId TEXT NOT NULL, "
                    + "jrVersion TEXT, "
                    + "saveAsName TEXT, "
                    + "status TEXT NOT NULL, "
                    + "canEditWhenComplete TEXT, "
                    + "date INTEGER NOT NULL, "
                    + "displaySubtext TEXT, "
                    + "clsaFormType TEXT, "
                    + "clsaProcessingFile TEXT, "
                    + "communication_strategy TEXT, "
                    + "clsaversion TEXT, "
                    + "region TEXT, "
                    + "show_in TEXT, "
                    + "show_out TEXT, "
                    + "rule_file TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
