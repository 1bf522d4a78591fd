/*
 * Android Parcelable factory that rebuilds ChannelCounters objects from a Parcel and allocates
 * typed arrays for them.
 */
package app.iridium.model.impl;

import android.os.Parcel;
import android.os.Parcelable;

final class PingInfoCreator implements Parcelable.Creator<ChannelCounters> {
    PingInfoCreator() {
    }

    public ChannelCounters createFromParcel(Parcel source) {
        return new ChannelCounters(source);
    }

    public ChannelCounters[] newArray(int size) {
        return new ChannelCounters[size];
    }
}
