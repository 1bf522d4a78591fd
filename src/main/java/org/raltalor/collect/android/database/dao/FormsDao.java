/*
 * Reads, inserts, updates and deletes Form records through a ContentResolver on one content URI,
 * turning each cursor row into a Form with Form.fromCursor and each Form into ContentValues with
 * toContentValues. One shared instance is created lazily, and all the getInstance overloads lead
 * to the three-argument one. The read helpers return an empty list or null when the query throws
 * SQLiteException or yields no rows, and they always close the cursor. Deleting a form with its
 * instances goes through InstancesDao first and then removes the form row.
 */
package org.raltalor.collect.android.database.dao;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.raltalor.collect.android.database.model.Form;
import org.raltalor.collect.android.provider.FormsProviderAPI;

public class FormsDao {

    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed object.
     */
    private static volatile FormsDao sInstance;

    protected final ContentResolver contentResolver;
    protected final Uri contentUri;

    private static final String LOG_TAG = FormsDao.class.getSimpleName();

    @NonNull
    public static FormsDao getInstance(@NonNull Context context) {
        return getInstance(context.getContentResolver());
    }

    @NonNull
    public static FormsDao getInstance(@NonNull ContentResolver contentResolver) {
        return getInstance(contentResolver, FormsProviderAPI.FormsColumns.CONTENT_URI);
    }

    /**
     * Only the first call builds the instance. Later calls return that same object and ignore the
     * resolver and URI they pass.
     */
    public static FormsDao getInstance(@NonNull ContentResolver contentResolver,
                                              Uri contentUri) {
        if (sInstance == null) {
            synchronized (FormsDao.class) {
                if (sInstance == null) {
                    sInstance = new FormsDao(contentResolver, contentUri);
                }
            }
        }

        return sInstance;
    }

    protected FormsDao(@NonNull ContentResolver contentResolver, Uri contentUri) {
        this.contentResolver = contentResolver;
        this.contentUri = contentUri;
    }

    /**
     * Returns every matching row as a Form, in cursor order. A null cursor, an empty result or a
     * SQLiteException each give an empty list, and the exception is also logged.
     */
    @NonNull
    private List<Form> query(@Nullable String[] projection,
                                                @Nullable String where,
                                                @Nullable String[] whereArgs,
                                                @Nullable String orderBy) {
        List<Form> forms = new ArrayList<>();
        Cursor c = null;
        try {
            c = contentResolver.query(contentUri, projection, where, whereArgs, orderBy);
            if (c != null && c.moveToFirst()) {
                // Rewinds to before the first row so that the loop's first moveToNext lands on row
                // 0 instead of skipping it after moveToFirst.
                c.moveToPosition(-1);
                while (c.moveToNext()) {
                    forms.add(Form.fromCursor(c));
                }
            }
        } catch (SQLiteException e) {
            Log.e(LOG_TAG, "Cannot query forms from " + contentUri, e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return forms;
    }

    /**
     * Appends " LIMIT 0,1" to the sort order so the provider returns at most one row. Yields null
     * when nothing matches or the query throws SQLiteException.
     */
    @Nullable
    private Form queryOne(@Nullable String[] projection,
                                @Nullable String where,
                                @Nullable String[] whereArgs,
                                @Nullable String orderBy) {
        Form form = null;

        Cursor c = null;
        try {
            c = contentResolver.query(contentUri, projection, where, whereArgs, orderBy  + " LIMIT 0,1");
            if (c != null && c.moveToFirst()) {
                c.moveToPosition(-1);
                // Steps back onto row 0, which moveToFirst has already shown to exist.
                c.moveToNext();
                form = Form.fromCursor(c);
            }
        } catch (SQLiteException e) {
            Log.e(LOG_TAG, "Cannot query forms from " + contentUri, e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return form;
    }

    public Uri insert(@NonNull Form form) {
        return contentResolver.insert(contentUri, form.toContentValues());
    }

    public ContentResolver getContentResolver() {
        return contentResolver;
    }

    /**
     * Matches the provider's row _id column, passed as a bound string argument, not the form's
     * jrFormId column, which getFormByFormId uses.
     */
    @Nullable
    public Form getFormById(@NonNull String formId) {
        return queryOne(null, "_id = ?", new String[]{formId}, null);
    }

    @NonNull
    public List<Form> getAllForms() {
        return getAllForms(null);
    }

    @NonNull
    public List<Form> getAllForms(@Nullable String sortOrder) {
        return query(null, null, null, sortOrder);
    }

    @Nullable
    public Form getFormByFormId(@NonNull String formId) {
        return queryOne(null, "jrFormId = ?", new String[]{formId}, null);
    }

    @Nullable
    public Form getFormByPath(@NonNull String formFilePath) {
        return queryOne(null, "formFilePath = ?", new String[]{formFilePath}, null);
    }

    /**
     * Returns the number of rows the provider reports as deleted, which is 0 if no form has that
     * _id.
     */
    public int delete(long formId) {
        return contentResolver.delete(contentUri, "_id = ?",
                new String[]{String.valueOf(formId)});
    }

    /**
     * Deletes the dependent instances before the form row. The returned count covers only form
     * rows, not the instances removed.
     */
    public int deleteFormAndInstances(@NonNull Form form) {
        InstancesDao instancesDao = InstancesDao.getInstance(contentResolver);
        instancesDao.deleteByFormId(form.getId());
        return contentResolver.delete(contentUri, "_id = ?",
                new String[]{String.valueOf(form.getId())});
    }

    /**
     * Writes all of the form's ContentValues to the rows matching where and returns the provider's
     * count of updated rows.
     */
    public int update(@NonNull Form form, String where, String[] whereArgs) {
        return contentResolver.update(contentUri, form.toContentValues(), where, whereArgs);
    }
}
