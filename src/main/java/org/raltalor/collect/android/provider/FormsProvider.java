package org.raltalor.collect.android.provider;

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
 * Serves the forms table of METADATA_PATH/forms.db. Deleting a row also deletes its form file,
 * media folder and cached form definition, so a later disk sync does not bring it back.
 */
public class FormsProvider extends BaseContentProvider {

    static {
        uriMatcher.addURI(FormsProviderAPI.AUTHORITY, "forms", MATCH_TABLE);
        uriMatcher.addURI(FormsProviderAPI.AUTHORITY, "forms/#", MATCH_TABLE_ID);
    }

    @Override
    public boolean onCreate() {
        init(FormsProviderAPI.AUTHORITY, new DatabaseHelper(getContext()));
        return true;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        switch (uriMatcher.match(uri)) {
            case MATCH_TABLE:
                return FormsProviderAPI.FormsColumns.CONTENT_TYPE;
            case MATCH_TABLE_ID:
                return FormsProviderAPI.FormsColumns.CONTENT_ITEM_TYPE;
            default:
                return null;
        }
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        Cursor c = query(uri, new String[]{"formFilePath", "formMediaPath", "jrcacheFilePath"},
                selection, selectionArgs, null);
        if (c != null) {
            while (c.moveToNext()) {
                for (int i = 0; i < 3; i++) {
                    if (c.getString(i) != null) {
                        FileUtils.deleteQuietly(new File(c.getString(i)));
                    }
                }
            }
            c.close();
        }
        return super.delete(uri, selection, selectionArgs);
    }

    /**
     * The forms table with exactly the columns Form reads and writes. soft_delete is 0 for a
     * shown form and 1 for a hidden one.
     */
    static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, Collect.METADATA_PATH + File.separator + "forms.db", null, 1);
        }

        @Override
        public SQLiteDatabase getWritableDatabase() {
            // The database lives on the external storage, whose folder may not exist yet.
            new File(Collect.METADATA_PATH).mkdirs();
            return super.getWritableDatabase();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE forms ("
                    + "_id INTEGER PRIMARY KEY, "
                    + "displayName TEXT NOT NULL, "
                    + "description TEXT, "
                    + "jrFormId TEXT NOT NULL, "
                    + "jrVersion TEXT, "
                    + "formFilePath TEXT NOT NULL, "
                    + "submissionUri TEXT, "
                    + "base64RsaPublicKey TEXT, "
                    + "displaySubtext TEXT, "
                    + "md5Hash TEXT NOT NULL, "
                    + "date INTEGER NOT NULL, "
                    + "jrcacheFilePath TEXT, "
                    + "formMediaPath TEXT, "
                    + "language TEXT, "
                    + "clsaCategory TEXT, "
                    + "clsaFormType TEXT, "
                    + "clsaProcessingFile TEXT, "
                    + "communication_strategy TEXT, "
                    + "clsaversion TEXT, "
                    + "region TEXT, "
                    + "show_in TEXT, "
                    + "show_out TEXT, "
                    + "rule_file TEXT, "
                    + "items_csv_file TEXT, "
                    + "soft_delete INTEGER NOT NULL DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
