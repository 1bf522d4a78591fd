/*
 * Android Parcelable factory that rebuilds PingResult objects from a Parcel and allocates typed
 * arrays of them.
 */
package app.iridium.model.impl;

import android.os.Parcel;
import android.os.Parcelable;

final class PingResultCreator implements Parcelable.Creator<PingResult> {
    PingResultCreator() {
    }

    public PingResult createFromParcel(Parcel source) {
        return new PingResult(source);
    }

    public PingResult[] newArray(int size) {
        return new PingResult[size];
    }
}
