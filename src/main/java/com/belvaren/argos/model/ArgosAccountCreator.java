package com.belvaren.argos.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcel creator exposed as ArgosAccount.CREATOR; it rebuilds through the protected Parcel
 * constructor.
 */
final class ArgosAccountCreator implements Parcelable.Creator<ArgosAccount>
{
    @Override
    public ArgosAccount createFromParcel(Parcel source)
    {
        return new ArgosAccount(source);
    }
    
    @Override
    public ArgosAccount[] newArray(int size)
    {
        return new ArgosAccount[size];
    }
}
