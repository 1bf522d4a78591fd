/*
 * Rebuilds ArgosSyncRecord objects by passing the Parcel to that class's Parcel constructor, and
 * allocates ArgosSyncRecord arrays of the requested size.
 */
package com.belvaren.argos.model;

import android.os.Parcel;
import android.os.Parcelable;

final class SyncStateCreator implements Parcelable.Creator<ArgosSyncRecord>
{
    @Override
    public ArgosSyncRecord createFromParcel(Parcel source)
    {
        return new ArgosSyncRecord(source);
    }
    
    @Override
    public ArgosSyncRecord[] newArray(int size)
    {
        return new ArgosSyncRecord[size];
    }
}
