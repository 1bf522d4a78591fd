/*
 * Rebuilds TransmitterRef objects through its protected constructor, which reads id, name,
 * username and password in write order.
 */
package com.belvaren.argos.model;

import android.os.Parcel;
import android.os.Parcelable;

final class TransmitterRefCreator implements Parcelable.Creator<TransmitterRef>
{
    @Override
    public TransmitterRef createFromParcel(Parcel source)
    {
        return new TransmitterRef(source);
    }
    
    @Override
    public TransmitterRef[] newArray(int size)
    {
        return new TransmitterRef[size];
    }
}
