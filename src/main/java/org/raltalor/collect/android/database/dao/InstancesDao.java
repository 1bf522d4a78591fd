/*
 * Gives access to Instance records through a ContentResolver on one content URI, mapping cursor
 * rows with Instance.fromCursor and writing rows with toContentValues. A shared instance is
 * created lazily by the getInstance overloads, but the public constructor also allows separate
 * instances. Single-row lookups go through queryOne, which wraps query with a LIMIT clause, and
 * upsert combines a lookup by path with an insert or an update. Unlike FormsDao, query here does
 * not catch SQLiteException, so provider errors reach the caller, though the cursor is still
 * closed in finally.
 */
package org.raltalor.collect.android.database.dao;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.raltalor.collect.android.database.model.Instance;
import org.raltalor.collect.android.provider.InstanceProviderAPI;

public class InstancesDao {

    /**
     * Holds the shared instance. It is set once by getInstance and returned from then on.
     */
    private static InstancesDao sInstance;

    protected final ContentResolver contentResolver;
    protected final Uri contentUri;

    private static final String LOG_TAG = InstancesDao.class.getSimpleName();

    @NonNull
    public static InstancesDao getInstance(@NonNull Context context) {
        return getInstance(context.getContentResolver());
    }

    @NonNull
    public static InstancesDao getInstance(@NonNull ContentResolver contentResolver) {
        return getInstance(contentResolver, InstanceProviderAPI.InstanceColumns.CONTENT_URI);
    }

    /**
     * The first call wins: later calls return the existing instance even when they pass a
     * different resolver or URI.
     */
    public static InstancesDao getInstance(@NonNull ContentResolver contentResolver, Uri uri) {
        if (sInstance == null) {
            synchronized (InstancesDao.class) {
                if (sInstance == null) {
                    sInstance = new InstancesDao(contentResolver, uri);
                }
            }
        }

        return sInstance;
    }

    /**
     * Public, so callers can build instances apart from the shared one, for example with another
     * URI.
     */
    public InstancesDao(@NonNull ContentResolver contentResolver, Uri uri) {
        this.contentResolver = contentResolver;
        this.contentUri = uri;
    }

    /**
     * Collects every row the cursor yields, in order. A null cursor gives an empty list, and the
     * cursor is closed even if mapping a row throws.
     */
    @NonNull
    private List<Instance> query(@Nullable String[] projection,
                                 @Nullable String where,
                                 @Nullable String[] whereArgs,
                                 @Nullable String orderBy) {
        List<Instance> instances = new ArrayList<>();
        Cursor c = null;
        try {
            c = contentResolver.query(contentUri, projection, where, whereArgs, orderBy);
            if (c != null) {
                // Positions before the first row so that the first moveToNext lands on row 0.
                c.moveToPosition(-1);
                while (c.moveToNext()) {
                    instances.add(Instance.fromCursor(c));
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return instances;
    }

    @Nullable
    private Instance queryOne(@Nullable String[] projection,
                              @Nullable String where,
                              @Nullable String[] whereArgs,
                              @Nullable String orderBy) {
        // Defaults to ascending _id, so when several rows match, the one with the lowest _id is
        // returned. For example, rows with _id 3 and _id 7 at the same path yield _id 3.
        String sortOrder = orderBy == null ? "_id ASC" : orderBy;
        List<Instance> instances = query(projection, where, whereArgs, sortOrder + " LIMIT 0,1");
        return !instances.isEmpty() ? instances.get(0) : null;
    }

    /**
     * Returns true when no row had the instance's file path and a new row was inserted. Returns
     * false when rows with that path were updated instead.
     */
    public boolean upsert(@NonNull Instance instance) {
        Instance savedInstance = getInstanceByPath(instance.getInstanceFilePath());
        if (savedInstance == null) {
            insert(instance);
            return true;
        } else {
            // Matches on file path rather than _id, so every row that shares the path receives the
            // same values.
            update(instance, "instanceFilePath = ?",
                    new String[]{instance.getInstanceFilePath()});
            return false;
        }
    }

    public Uri insert(@NonNull Instance instance) {
        return contentResolver.insert(contentUri, instance.toContentValues());
    }

    public ContentResolver getContentResolver() {
        return contentResolver;
    }

    @Nullable
    public Instance getInstanceByPath(@NonNull String instancePath) {
        return queryOne(null, "instanceFilePath = ?", new String[]{instancePath}, null);
    }

    @Nullable
    public Instance getInstanceFromId(long instanceId) {
        // Queries without a LIMIT and keeps the first row of the list. The result is null when no
        // row has that _id.
        List<Instance> instances = query(null, "_id = ?", new String[]{String.valueOf(instanceId)}, null);
        return instances.isEmpty() ? null : instances.get(0);
    }

    @NonNull
    public List<Instance> getAllInstances() {
        return getAllInstances(null);
    }

    @NonNull
    public List<Instance> getAllInstances(@Nullable String sortOrder) {
        return query(null, null, null, sortOrder);
    }

    @NonNull
    public List<Instance> getNonSubmittedInstances() {
        // Selects the rows whose status column differs from the literal "submitted".
        return query(null, "status != ?", new String[]{"submitted"}, null);
    }

    @Nullable
    public String getLastSubmittedFormId() {
        String lastID = null;
        Cursor c = null;
        try {
            // Fetches only the jrFormId column of submitted rows, largest _id first, limited to
            // one row. The result is the form id of the submitted row with the highest _id, or
            // null when there is none.
            c = contentResolver.query(contentUri, new String[]{
                    "jrFormId"},
                    "status = ?", new String[]{"submitted"},
                    "_id DESC LIMIT 1");
            if (c != null && c.moveToFirst()) {
                // Looks up the column by name. The projection holds just this one column.
                int columnIndex = c.getColumnIndex("jrFormId");
                lastID = c.getString(columnIndex);
                Log.i(LOG_TAG, "Last submitted form " + lastID);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return lastID;
    }

    /**
     * Deletes all instances in the database
     */
    public void clear() {
        // Unlike delete and deleteAll, this discards the provider's count of removed rows.
        contentResolver.delete(contentUri, null, null);
    }

    public int delete(long instanceId) {
        return contentResolver.delete(contentUri, "_id = ?", new String[]{String.valueOf(instanceId)});
    }

    public int deleteAll() {
        return contentResolver.delete(contentUri, "-1", null);
    }

    /**
     * Deletes all instances for a particular form ID
     */
    public int deleteByFormId(long formId) {
        // Binds the numeric id as a string argument against the jrFormId column and returns how
        // many instance rows the provider removed.
        return contentResolver.delete(contentUri, "jrFormId = ?", new String[]{String.valueOf(formId)});
    }

    /**
     * Writes all of the instance's ContentValues to the rows matching where and returns the
     * provider's count of changed rows.
     */
    public int update(@NonNull Instance instance, String where, String[] whereArgs) {
        return contentResolver.update(contentUri, instance.toContentValues(), where, whereArgs);
    }
}
