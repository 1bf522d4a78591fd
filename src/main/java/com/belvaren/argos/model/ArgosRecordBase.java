/*
 * Holds the state shared by ARGOS records: a raw transmitter query string, start and end dates, a
 * status code, a message, byte and millisecond counters and a NetworkType, all reached through
 * plain getters and setters. The fields are protected so that ArgosSyncRecord can fill them
 * directly when it rebuilds itself from a Parcel.
 */
package com.belvaren.argos.model;

import app.iridium.model.NetworkType;

import java.util.Date;

public abstract class ArgosRecordBase extends BaseEntity
{

    /**
     * Neither constructor sets this; it stays null until setRawTransmitters is called or a
     * subclass assigns it.
     */
    protected String rawTransmitters;
    protected Date startDate;
    protected Date endDate;
    protected int status;
    protected String message;
    protected long sentBytes;
    protected long elapsedMs;
    protected NetworkType syncState;

    /**
     * Copies the arguments as given, with no null checks.
     */
    public ArgosRecordBase(long id, Date startDate, Date endDate, int status, String message, long sentBytes, long elapsedMs, NetworkType syncState)
    {
        super(id);
        this.startDate = startDate;
        this.endDate = endDate;
        this.status = status;
        this.message = message;
        this.sentBytes = sentBytes;
        this.elapsedMs = elapsedMs;
        this.syncState = syncState;
    }

    public void setEndDate(Date endDate)
    {
        this.endDate = endDate;
    }

    public void setStartDate(Date date)
    {
        startDate = date;
    }

    public String getRawTransmitters()
    {
        return rawTransmitters;
    }

    public long getElapsedMs()
    {
        return elapsedMs;
    }

    public Date getEndDate()
    {
        return endDate;
    }

    public String getMessage()
    {
        return message;
    }

    public Date getStartDate()
    {
        return startDate;
    }

    public int getStatus()
    {
        return status;
    }

    public NetworkType getSyncState()
    {
        return syncState;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public void setElapsedMs(long elapsedMs)
    {
        this.elapsedMs = elapsedMs;
    }

    public void setRawTransmitters(String rawTransmitters)
    {
        this.rawTransmitters = rawTransmitters;
    }

    public long getSentBytes()
    {
        return sentBytes;
    }

    public void setSyncState(NetworkType syncState)
    {
        this.syncState = syncState;
    }

    public void setSentBytes(long sentBytes)
    {
        this.sentBytes = sentBytes;
    }

    /**
     * Sets only the id; the dates, message and syncState stay null and the numeric fields stay 0
     * until they are set.
     */
    public ArgosRecordBase(long id)
    {
        super(id);
    }
}
