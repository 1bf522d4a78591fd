/*
 * Holds one Iridium status reading: position, a status code from STATUS_1 to STATUS_5, RSSI,
 * inbound and outbound data flags, a timestamp and the database record id. fromCursor fills it
 * from a stored row, and toBundle flattens it into broadcast extras. FesBroadcaster sends that
 * bundle as type 5. When nothing is stored, it sends a fresh instance whose status defaults to
 * STATUS_5.
 */
package com.belvaren.fes.model;

import android.database.Cursor;
import android.os.Bundle;

import com.belvaren.util.DialogUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class IridiumStatus {
    public static final int STATUS_1 = 1;
    public static final int STATUS_2 = 2;
    public static final int STATUS_3 = 3;
    public static final int STATUS_4 = 4;
    public static final int STATUS_5 = 5;


    /**
     * Source-retention marker used to tag status ints. It is dropped at compile time and declares
     * no allowed values, so nothing is checked at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface StatusMarker {
    }


    private long timestamp;
    private long recordId;
    private double latitude = 0.0;
    private double longitude = 0.0;
    private boolean outboundData;
    private boolean inboundData;

    /**
     * Starts at STATUS_5, the same value reset restores.
     */
    @StatusMarker
    private int iridiumStatus = STATUS_5;

    private int rssi = 0;

    public IridiumStatus() {
    }


    public long getTimestamp() {
        return timestamp;
    }

    public long getRecordId() {
        return recordId;
    }

    public Boolean getInboundData() {
        return inboundData;
    }

    @StatusMarker
    public int getThoriumStatus() {
        return iridiumStatus;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Boolean getOutboundData() {
        return outboundData;
    }

    public Integer getRssi() {
        return rssi;
    }

    /**
     * Returns the reading to constructor defaults but leaves timestamp and recordId unchanged.
     */
    public void reset() {
        latitude = 0.0;
        longitude = 0.0;
        iridiumStatus = STATUS_5;
        rssi = 0;
        inboundData = false;
        outboundData = false;
    }


    /**
     * The record id is left out; receivers get only the reading's values and its timestamp.
     */
    public Bundle toBundle() {
        Bundle extras = new Bundle();
        extras.putDouble("com.belvaren.thoriumxfes.extra.LATITUDE", latitude);
        extras.putDouble("com.belvaren.thoriumxfes.extra.LONGITUDE", longitude);
        extras.putInt("com.belvaren.thoriumxfes.extra.IRIDIUM_STATUS", iridiumStatus);
        extras.putInt("com.belvaren.thoriumxfes.extra.RSSI", rssi);
        extras.putBoolean("com.belvaren.thoriumxfes.extra.INBOUND_DATA", inboundData);
        extras.putBoolean("com.belvaren.thoriumxfes.extra.OUTBOUND_DATA", outboundData);
        extras.putLong("com.belvaren.thoriumxfes.extra.TIMESTAMP", timestamp);

        return extras;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setThoriumStatus(@StatusMarker int iridiumStatus) {
        this.iridiumStatus = iridiumStatus;
    }

    /**
     * The boxed argument is unboxed into a primitive field, so passing null throws
     * NullPointerException. The same holds for setRssi and setInboundData.
     */
    public void setOutboundData(Boolean outboundData) {
        this.outboundData = outboundData;
    }

    public void setRssi(Integer rssi) {
        this.rssi = rssi;
    }

    public void setInboundData(Boolean inboundData) {
        this.inboundData = inboundData;
    }

    /**
     * A null cursor yields a default instance instead of an exception. Otherwise each column is
     * copied only when DialogUtils.isNotNullColumn accepts its index, so missing columns keep
     * their defaults. Creation_Date becomes the timestamp.
     */
    public static IridiumStatus fromCursor(Cursor cursor) {
        IridiumStatus status = new IridiumStatus();
        int columnIndex;

        if (cursor != null) {
            columnIndex = cursor.getColumnIndex("_id");
            if (DialogUtils.isNotNullColumn(cursor, columnIndex)) {
                status.setRecordId(cursor.getLong(columnIndex));
            }

            columnIndex = cursor.getColumnIndex("Latitude");
            if (DialogUtils.isNotNullColumn(cursor, columnIndex)) {
                status.setLatitude(cursor.getDouble(columnIndex));
            }

            columnIndex = cursor.getColumnIndex("Longitude");
            if (DialogUtils.isNotNullColumn(cursor, columnIndex)) {
                status.setLongitude(cursor.getDouble(columnIndex));
            }

            columnIndex = cursor.getColumnIndex("Iridium_Status");
            if (DialogUtils.isNotNullColumn(cursor, columnIndex)) {
                status.setThoriumStatus(cursor.getInt(columnIndex));
            }

            columnIndex = cursor.getColumnIndex("RSSI");
            if (DialogUtils.isNotNullColumn(cursor, columnIndex)) {
                status.setRssi(cursor.getInt(columnIndex));
            }

            columnIndex = cursor.getColumnIndex("Inbound_Data");
            if (DialogUtils.isNotNullColumn(cursor, columnIndex)) {
                // Only a stored 1 counts as true; 0, 2 or any other value gives false, here and
                // for Outbound_Data.
                status.setInboundData(cursor.getInt(columnIndex) == 1);
            }

            columnIndex = cursor.getColumnIndex("Outbound_Data");
            if (DialogUtils.isNotNullColumn(cursor, columnIndex)) {
                status.setOutboundData(cursor.getInt(columnIndex) == 1);
            }

            columnIndex = cursor.getColumnIndex("Creation_Date");
            if (DialogUtils.isNotNullColumn(cursor, columnIndex)) {
                status.setTimestamp(cursor.getLong(columnIndex));
            }
        }

        return status;
    }
}
