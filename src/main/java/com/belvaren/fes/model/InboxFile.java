/*
 * Holds one received inbox file: its database row id, UUID, path and receive time. fromCursor maps
 * rows in. FesBroadcaster puts the UUID and path into FILE_RECEIVED extras and uses the row id to
 * link its log record.
 */
package com.belvaren.fes.model;

import android.database.Cursor;

import androidx.annotation.NonNull;

import com.belvaren.util.DialogUtils;

public class InboxFile {
    private String uuid;
    private long rowId;
    private String filePath;
    private long dateReceived;

    public InboxFile() {
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public long getRowId() {
        return rowId;
    }

    public long getDateReceived() {
        return dateReceived;
    }

    public String getUuid() {
        return uuid;
    }

    public InboxFile(long rowId, String uuid, String filePath, long dateReceived) {
        this.rowId = rowId;
        this.uuid = uuid;
        this.filePath = filePath;
        this.dateReceived = dateReceived;
    }


    public String getFilePath() {
        return filePath;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setDateReceived(long dateReceived) {
        this.dateReceived = dateReceived;
    }

    /**
     * Reads the cursor's current row, so the caller must position it first. Each field is set only
     * when DialogUtils.isNotNullColumn accepts the column index, which getColumnIndex gives as -1
     * for an absent name. Skipped fields keep their defaults: null for strings, 0 for longs.
     */
    @NonNull
    public static InboxFile fromCursor(@NonNull Cursor cursor) {
        InboxFile inboxFile = new InboxFile();
        int columnIndex;

        columnIndex = cursor.getColumnIndex("_id");
        if (DialogUtils.isNotNullColumn(cursor, columnIndex)) {
            inboxFile.setRowId(cursor.getLong(columnIndex));
        }

        columnIndex = cursor.getColumnIndex("UUID");
        if (DialogUtils.isNotNullColumn(cursor, columnIndex)) {
            inboxFile.setUuid(cursor.getString(columnIndex));
        }

        columnIndex = cursor.getColumnIndex("File_Path");
        if (DialogUtils.isNotNullColumn(cursor, columnIndex)) {
            inboxFile.setFilePath(cursor.getString(columnIndex));
        }

        columnIndex = cursor.getColumnIndex("Date_Received");
        if (DialogUtils.isNotNullColumn(cursor, columnIndex)) {
            inboxFile.setDateReceived(cursor.getLong(columnIndex));
        }

        return inboxFile;
    }
}
