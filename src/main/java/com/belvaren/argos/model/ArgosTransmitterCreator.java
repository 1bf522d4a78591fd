/*
 * Serves as ArgosTransmitter.CREATOR, rebuilding transmitters through the Parcel constructor and
 * creating typed arrays of the requested size.
 */
package com.belvaren.argos.model;

import android.os.Parcel;
import android.os.Parcelable;

final class ArgosTransmitterCreator implements Parcelable.Creator<ArgosTransmitter>
{

    @Override
    public ArgosTransmitter createFromParcel(Parcel source)
    {
        return new ArgosTransmitter(source);
    }

    @Override
    public ArgosTransmitter[] newArray(int size)
    {
        return new ArgosTransmitter[size];
    }
}
