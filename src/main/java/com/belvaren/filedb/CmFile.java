/*
 * Holds one stored file record and converts it to and from Android database rows keyed by the
 * NAME, PATH, TYPE, BE_REQUEST_ID and CHANNEL_STRATEGY_TYPE columns. fromCursor builds an instance
 * from the current cursor row, and toContentValues produces the values for an insert or update.
 * Two optional values use sentinels: a null backend request id and a strategy type of -1 both mean
 * "not stored", and toContentValues leaves those columns out. The identifier is never written by
 * toContentValues; it comes only from the id constructor, fromCursor or setIdentifier.
 */
package com.belvaren.filedb;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

public class CmFile {

    /**
     * Row id; it stays 0 for objects built without an id until setIdentifier is called.
     */
    private long identifier;
    private String name;
    private String path;
    private int type;
    /**
     * Boxed so null can mean no backend request id, in which case toContentValues skips
     * BE_REQUEST_ID.
     */
    private Short backendRequestId;

    // -1 means no strategy type is stored
    private int strategyType;

    public CmFile(@NonNull File file, int type) {
        // Takes the name and absolute path from the File and stores neither a backend request id
        // nor a strategy type (-1).
        this(file.getName(), file.getAbsolutePath(), type, null, -1);
    }

    public CmFile(String name, String path, int type, Short backendRequestId,
                  int strategyType) {
        this.name = name;
        this.path = path;
        this.type = type;
        this.backendRequestId = backendRequestId;
        this.strategyType = strategyType;
    }

    public CmFile(long id, String name, String path, int type,
                  Short backendRequestId, int strategyType) {
        this.identifier = id;
        this.name = name;
        this.path = path;
        this.type = type;
        this.backendRequestId = backendRequestId;
        this.strategyType = strategyType;
    }

    @NonNull
    public static CmFile fromCursor(@NonNull Cursor cursor) {
        // Each column index is looked up by name on every read. A null CHANNEL_STRATEGY_TYPE
        // becomes -1, the same sentinel toContentValues checks, so a row without a strategy is
        // read back and rewritten without one.
        return new CmFile(cursor.getLong(cursor.getColumnIndex("_ID")),
                cursor.getString(cursor.getColumnIndex("NAME")),
                cursor.getString(cursor.getColumnIndex("PATH")),
                cursor.getInt(cursor.getColumnIndex("TYPE")),
                cursor.getShort(cursor.getColumnIndex("BE_REQUEST_ID")),
                cursor.isNull(cursor.getColumnIndex("CHANNEL_STRATEGY_TYPE")) ? -1
                        : cursor.getInt(cursor.getColumnIndex("CHANNEL_STRATEGY_TYPE")));
    }

    public long getIdentifier() {
        return identifier;
    }

    public void setIdentifier(long identifier) {
        this.identifier = identifier;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Nullable
    public Short getBackendRequestId() {
        return backendRequestId;
    }

    /**
     * Takes a primitive short, so once a value is set through here it can't be put back to null.
     */
    public void setBackendRequestId(short backendRequestId) {
        this.backendRequestId = backendRequestId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStrategyType() {
        return strategyType;
    }

    public void setStrategyType(int strategyType) {
        this.strategyType = strategyType;
    }

    @NonNull
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        if (name != null) {
            contentValues.put("NAME", name);
        } else {
            // With no name, the last path segment is stored instead: for path
            // /data/files/report.pdf the NAME is report.pdf.
            contentValues.put("NAME", new File(path).getName());
        }
        contentValues.put("PATH", path);
        contentValues.put("TYPE", type);
        if (backendRequestId != null) {
            contentValues.put("BE_REQUEST_ID", backendRequestId);
        }
        // -1 leaves CHANNEL_STRATEGY_TYPE out of the values rather than storing -1.
        if (strategyType != -1) {
            contentValues.put("CHANNEL_STRATEGY_TYPE", strategyType);
        }
        return contentValues;
    }

    @Override
    public String toString() {
        return "CMFile{"
                + "id=" + identifier +
                ", name='" + name + '\'' +
                ", path='" + path + '\'' +
                ", type=" + type +
                ", backendRequestId=" + backendRequestId +
                ", strategyType=" + strategyType +
                '}';
    }
}
