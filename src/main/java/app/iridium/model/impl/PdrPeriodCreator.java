/*
 * Parcelable creator that rebuilds PdrPeriod through its protected Parcel constructor and
 * allocates PdrPeriod arrays.
 */
package app.iridium.model.impl;

import android.os.Parcel;
import android.os.Parcelable;

final class PdrPeriodCreator implements Parcelable.Creator<PdrPeriod> {
    @Override
    public PdrPeriod createFromParcel(Parcel in) {
        return new PdrPeriod(in);
    }

    @Override
    public PdrPeriod[] newArray(int size) {
        return new PdrPeriod[size];
    }
}
