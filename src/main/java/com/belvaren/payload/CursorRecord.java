/*
 * Pairs an Android database cursor with a network-type value so the two travel together as one
 * object. Neither value is copied or checked for null, and either can be replaced later through
 * its setter.
 */
package com.belvaren.payload;

import android.database.Cursor;

import app.iridium.model.NetworkType;

public class CursorRecord
{
    private Cursor cursor;
    private NetworkType registration;

    public CursorRecord(Cursor cursor, NetworkType registration)
    {
        this.cursor = cursor;
        this.registration = registration;
    }

    public void setCursor(Cursor cursor)
    {
        this.cursor = cursor;
    }

    public Cursor getCursor()
    {
        return cursor;
    }

    public NetworkType getRegistration()
    {
        return registration;
    }

    public void setRegistration(NetworkType registration)
    {
        this.registration = registration;
    }
}
