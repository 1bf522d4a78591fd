/*
 * Rebuilds ArgosLocation objects from a Parcel through its protected Parcel constructor, and
 * allocates ArgosLocation arrays of the requested size.
 */
package com.belvaren.argos.model;

import android.os.Parcel;
import android.os.Parcelable;

final class LocationCreator implements Parcelable.Creator<ArgosLocation>
{
    @Override
    public ArgosLocation createFromParcel(Parcel source)
    {
        return new ArgosLocation(source);
    }
    
    @Override
    public ArgosLocation[] newArray(int size)
    {
        return new ArgosLocation[size];
    }
}
