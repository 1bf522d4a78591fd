/*
 * Holds one log entry for a sent broadcast: its own row id, the broadcast type number, a category
 * label, the send time in milliseconds, and entryId. entryId is the row id of the inbox, outbox or
 * status entry the broadcast refers to. FesBroadcaster fills one per broadcast and stores it
 * through the repository, and fromCursor reads entries back.
 */
package com.belvaren.fes.model;

import android.database.Cursor;

import androidx.annotation.NonNull;

import com.belvaren.util.DialogUtils;

public class SentRecord {
    private long rowId;
    /**
     * Stays 0 when the broadcast had no matching entry.
     */
    private long entryId;
    private String category;
    private int type;
    private long dateSent;

    public String getCategory() {
        return category;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public long getRowId() {
        return rowId;
    }

    public int getType() {
        return type;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public long getDateSent() {
        return dateSent;
    }

    public long getEntryId() {
        return entryId;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setDateSent(long dateSent) {
        this.dateSent = dateSent;
    }

    /**
     * Maps the current cursor row. Each column is copied only when DialogUtils.isNotNullColumn
     * accepts its index, so absent or rejected columns leave rowId, type, entryId and dateSent at
     * 0 and category null.
     */
    @NonNull
    public static SentRecord fromCursor(@NonNull Cursor cursor) {
        SentRecord record = new SentRecord();
        int columnIndex;

        columnIndex = cursor.getColumnIndex("_id");
        if (DialogUtils.isNotNullColumn(cursor, columnIndex)) {
            record.setRowId(cursor.getLong(columnIndex));
        }

        columnIndex = cursor.getColumnIndex("Category");
        if (DialogUtils.isNotNullColumn(cursor, columnIndex)) {
            record.setCategory(cursor.getString(columnIndex));
        }

        columnIndex = cursor.getColumnIndex("Type");
        if (DialogUtils.isNotNullColumn(cursor, columnIndex)) {
            record.setType(cursor.getInt(columnIndex));
        }

        columnIndex = cursor.getColumnIndex("Entry_ID");
        if (DialogUtils.isNotNullColumn(cursor, columnIndex)) {
            record.setEntryId(cursor.getLong(columnIndex));
        }

        columnIndex = cursor.getColumnIndex("Date_Sent");
        if (DialogUtils.isNotNullColumn(cursor, columnIndex)) {
            record.setDateSent(cursor.getLong(columnIndex));
        }

        return record;
    }
}
