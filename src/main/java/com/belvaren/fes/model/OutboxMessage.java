/*
 * Holds one outbound transfer: row id, UUID, a CMID, file path, numeric status, accumulated error
 * text, and transmission and creation times. fromCursor maps a stored row in. Two bundle builders
 * turn the message into broadcast extras, each translating the status through statusName.
 * FesBroadcaster uses toRequestBundle for STATUS_CHANGED broadcasts.
 */
package com.belvaren.fes.model;

import android.database.Cursor;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

public class OutboxMessage {

    private long rowId;
    private String uuid;
    private long cmid;
    private String filePath;
    private int status;
    private String errorMsg;
    private long transmissionDate;
    private long creationDate;

    public OutboxMessage() {
    }

    public void setCmid(long cmid) {
        this.cmid = cmid;
    }

    public long getCmid() {
        return cmid;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getRowId() {
        return rowId;
    }

    public int getStatus() {
        return status;
    }

    public long getTransmissionDate() {
        return transmissionDate;
    }

    public String getUuid() {
        return uuid;
    }


    /**
     * Returns null unless both path and UUID are non-empty. Otherwise it sends FILE_NAME, UUID,
     * the status name and MESSAGE, which may be null. Row id, CMID and dates are left out.
     */
    public @Nullable Bundle toRequestBundle() {
        if (filePath == null || filePath.length() == 0
                || uuid == null || uuid.length() == 0
        )
            return null;

        Bundle data = new Bundle();
        data.putString("com.belvaren.thoriumxfes.extra.FILE_NAME", filePath);
        data.putString("com.belvaren.thoriumxfes.extra.UUID", uuid);
        data.putString("com.belvaren.thoriumxfes.extra.STATUS", statusName(status));
        data.putString("com.belvaren.thoriumxfes.extra.MESSAGE", errorMsg);
        return data;
    }


    public OutboxMessage(long rowId, String uuid, long cmid, String filePath,int status, String errorMsg,
                         long transmissionDate, long creationDate) {
        this.rowId = rowId;
        this.uuid = uuid;
        this.cmid = cmid;
        this.filePath = filePath;
        this.status = status;
        this.errorMsg = errorMsg;
        this.transmissionDate = transmissionDate;
        this.creationDate = creationDate;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setTransmissionDate(long transmissionDate) {
        this.transmissionDate = transmissionDate;
    }

    /**
     * Joins with a single space: null then "timeout" gives "timeout", and a later "retry" gives
     * "timeout retry". An existing empty message still gets the separator, leaving a leading
     * space.
     */
    public void appendErrorMsg(String msg) {
        if (this.errorMsg == null) {
            this.errorMsg = msg;
        } else {
            this.errorMsg += " " + msg;
        }
    }

    public void setCreationDate(long creationDate) {
        this.creationDate = creationDate;
    }

    public long getCreationDate() {
        return creationDate;
    }

    public Bundle toBundle() {
        return toBundle(this);
    }

    /**
     * Reads only the message argument, never this object's fields. Returns null when the path is
     * null or empty. Also returns null when the path's last name element is empty, as for "/", and
     * the UUID is null or empty. "/" with UUID "abc" still yields a bundle. Unlike
     * toRequestBundle, it carries no MESSAGE extra.
     */
    public Bundle toBundle(OutboxMessage message) {
        Bundle extras = new Bundle();
        String filePath = message.getFilePath();
        if (filePath != null && filePath.length() > 0) {
            File file = new File(filePath);
            String filename = file.getName();

            if (filename.length() == 0 && (message.getUuid() == null || message.getUuid().length() == 0)) {
                return null;
            }

            extras.putString("com.belvaren.thoriumxfes.extra.FILE_NAME", filePath);
            extras.putString("com.belvaren.thoriumxfes.extra.UUID", message.getUuid());
            extras.putString("com.belvaren.thoriumxfes.extra.STATUS", statusName(message.getStatus()));
        } else {
            return null;
        }
        return extras;
    }

    /**
     * Unlike the other models, this reads all eight columns without presence or null checks. The
     * cursor's projection must include each named column and be positioned on a row.
     */
    public static OutboxMessage fromCursor(@NonNull Cursor cursor) {
        return new OutboxMessage(
                cursor.getLong(cursor.getColumnIndex("_id")),
                cursor.getString(cursor.getColumnIndex("UUID")),
                cursor.getLong(cursor.getColumnIndex("CMID")),
                cursor.getString(cursor.getColumnIndex("File_Path")),
                cursor.getInt(cursor.getColumnIndex("Status")),
                cursor.getString(cursor.getColumnIndex("Error_Msg")),
                cursor.getLong(cursor.getColumnIndex("Transmission_Date")),
                cursor.getLong(cursor.getColumnIndex("Creation_Date"))
        );
    }

    // Maps a status code to the name sent in broadcasts
    private String statusName(int status) {
        // Codes 0 to 4 map to fixed names; anything else, such as 7 or -1, becomes UNKNOWN.
        switch (status) {
            case 0:
                return "PENDING";
            case 1:
                return "COMPLETED";
            case 2:
                return "FAILED";
            case 3:
                return "TRANSFERRING";
            case 4:
                return "CANCELLED";

            default:
                return "UNKNOWN";
        }
    }
}
