/*
 * Weather request and its report, stored as one database row. A new request is built with the
 * six-argument constructor, which starts it at STATUS_REQUESTED. toContentValues turns it into
 * columns for writing. fromCursor rebuilds a record from the first row of a query result using the
 * same column names, adding the "_id" row id. The connection mode comes from SessionBase through
 * getSession and setSession, and is kept as an int code in CHANNEL_STRATEGY_TYPE.
 */
package com.belvaren.contact.model;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.Nullable;

import app.iridium.model.ConnectionMode;

import java.util.Date;

public class WeatherRecord extends SessionBase {
    /**
     * Status codes 101 to 107 are stored unchanged in WEATHER_STATUS; this class enforces no order
     * of transitions between them.
     */
    public static final int STATUS_REQUESTED = 101;
    public static final int STATUS_SENT = 102;
    public static final int STATUS_REPORT_UNREAD = 103;
    public static final int STATUS_REPORT_READ = 104;
    public static final int STATUS_ANSWERED = 105;
    public static final int STATUS_UNKNOWN = 106;
    public static final int STATUS_ACKNOWLEDGED = 107;

    /**
     * Filled only from the "_id" column in fromCursor and never written by toContentValues, so the
     * row id is left to the database.
     */
    private Long requestId;
    private int status;
    private String type;
    private Date requestDate;
    private String location;
    private Date reportDate;
    private String reportContent;
    private Long clientRequestId;
    private Long cmRequestId;

    public void setReportDate(Date reportDate) {
        this.reportDate = reportDate;
    }

    public void setRequestDate(Date requestDate) {
        this.requestDate = requestDate;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    public String getLocation() {
        return location;
    }

    public String getReportContent() {
        return reportContent;
    }

    public Date getReportDate() {
        return reportDate;
    }

    public Date getRequestDate() {
        return requestDate;
    }

    public int getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }

    public Long getRequestId() {
        return requestId;
    }

    /**
     * Puts only non-null fields, so an update with these values leaves the columns of null fields
     * unchanged instead of clearing them. Status is always written, and is 0 for a record built
     * with the no-argument constructor that never had setStatus called. Dates go in as epoch
     * milliseconds, for example new Date(1000) is stored as 1000.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        if (type != null)
            values.put("WEATHER_TYPE", type);
        values.put("WEATHER_STATUS", status);
        if (location != null)
            values.put("WEATHER_LOCATION", location);
        if (clientRequestId != null)
            values.put("WEATHER_CLIENT_REQUEST_ID", clientRequestId);
        if (cmRequestId != null)
            values.put("WEATHER_CM_REQUEST_ID", cmRequestId);
        if (requestDate != null)
            values.put("WEATHER_REQUEST_DATE", requestDate.getTime());
        if (reportDate != null)
            values.put("WEATHER_REPORT_DATE", reportDate.getTime());
        if (reportContent != null)
            values.put("WEATHER_REPORT_CONTENT", reportContent);
        // The session's code is the int that fromCursor passes back to ConnectionMode.fromId.
        if (getSession() != null) {
            values.put("CHANNEL_STRATEGY_TYPE", getSession().getCode());
        }
        return values;
    }

    /**
     * A new request always starts at STATUS_REQUESTED with no report date or content, and its
     * requestId stays null until setRequestId is called.
     */
    public WeatherRecord(String type, Date requestDate, String location, Long clientRequestId,
                         Long cmRequestId, ConnectionMode session) {
        this.type = type;
        this.requestDate = requestDate;
        this.location = location;
        this.clientRequestId = clientRequestId;
        this.cmRequestId = cmRequestId;
        status = STATUS_REQUESTED;
        reportDate = null;
        reportContent = null;
        setSession(session);
    }

    public void setClientRequestId(Long clientRequestId) {
        this.clientRequestId = clientRequestId;
    }

    public Long getClientRequestId() {
        return clientRequestId;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Used by fromCursor, which fills the fields one by one from the row.
     */
    public WeatherRecord() {

    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setCmRequestId(Long cmRequestId) {
        this.cmRequestId = cmRequestId;
    }

    public Long getCmRequestId() {
        return cmRequestId;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setReportContent(String reportContent) {
        this.reportContent = reportContent;
    }

    /**
     * Reads the first row of the cursor, or returns null if there is none. The cursor is closed afterwards.
     */
    @Nullable
    public static WeatherRecord fromCursor(Cursor cursor) {
        WeatherRecord record = null;
        try {
            // An empty cursor makes moveToFirst false, so null is returned. Only the first row is
            // read, and any further rows are ignored.
            if (cursor.moveToFirst()) {
                record = new WeatherRecord();
                record.setRequestId(cursor.getLong(cursor.getColumnIndex
                        ("_id")));
                record.setStatus(cursor.getInt(cursor.getColumnIndex
                        ("WEATHER_STATUS")));
                record.setType(cursor.getString(cursor.getColumnIndex
                        ("WEATHER_TYPE")));
                record.setLocation(cursor.getString(cursor.getColumnIndex
                        ("WEATHER_LOCATION")));
                // Both dates are rebuilt from getLong; a report date that was not stored is read
                // back as null.
                record.setRequestDate(new Date(cursor.getLong(cursor.getColumnIndex
                        ("WEATHER_REQUEST_DATE"))));
                record.setReportDate(cursor.isNull(cursor.getColumnIndex("WEATHER_REPORT_DATE"))
                        ? null : new Date(cursor.getLong(cursor.getColumnIndex
                        ("WEATHER_REPORT_DATE"))));
                record.setReportContent(cursor.getString(cursor.getColumnIndex
                        ("WEATHER_REPORT_CONTENT")));
                // Both ids are read as text: a null or blank value leaves the id null, and any
                // other value goes to Long.parseLong, so "42" becomes 42L.
                String tmp = cursor.getString(cursor.getColumnIndex
                        ("WEATHER_CLIENT_REQUEST_ID"));
                if (tmp != null && tmp.trim().length() > 0) {
                    record.setClientRequestId(Long.parseLong(tmp));
                }
                tmp = cursor.getString(cursor.getColumnIndex
                        ("WEATHER_CM_REQUEST_ID"));
                if (tmp != null && tmp.trim().length() > 0) {
                    record.setCmRequestId(Long.parseLong(tmp));
                }
                // Turns the stored int code back into a ConnectionMode, the reverse of getCode in
                // toContentValues.
                record.setSession(ConnectionMode.fromId(cursor.getInt
                        (cursor.getColumnIndex("CHANNEL_STRATEGY_TYPE"))));
            }
        } finally {
            // Runs even when a parse above throws, so the cursor is closed on every path and
            // callers must not reuse it after this call.
            if (cursor != null) {
                cursor.close();
            }
        }
        return record;
    }
}
