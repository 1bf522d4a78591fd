/*
 * Rebuilds ZoneFragmentType values from a parcel by reading the ordinal written by writeToParcel
 * and indexing values(); an out-of-range number throws ArrayIndexOutOfBoundsException.
 */
package com.belvaren.map.activities;

import android.os.Parcel;
import android.os.Parcelable;

final class ZoneFragmentTypeCreator
        implements Parcelable.Creator<SetDisplayedZoneActivity.ZoneFragmentType>
{
    public SetDisplayedZoneActivity.ZoneFragmentType createFromParcel(Parcel in) {
        return SetDisplayedZoneActivity.ZoneFragmentType.values()[in.readInt()];
    }

    public SetDisplayedZoneActivity.ZoneFragmentType[] newArray(int size) {
        return new SetDisplayedZoneActivity.ZoneFragmentType[size];
    }
}
