/*
 * Rebuilds ArgosSyncAccount objects from a Parcel through its Parcel constructor, and allocates
 * ArgosSyncAccount arrays of the requested size.
 */
package com.belvaren.argos.model;

import android.os.Parcel;
import android.os.Parcelable;

final class AccountCreator implements Parcelable.Creator<ArgosSyncAccount>
{
    @Override
    public ArgosSyncAccount createFromParcel(Parcel source)
    {
        return new ArgosSyncAccount(source);
    }

    @Override
    public ArgosSyncAccount[] newArray(int size)
    {
        return new ArgosSyncAccount[size];
    }
}
