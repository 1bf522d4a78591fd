/*
 * Parcelable creator that rebuilds RawMessage through its protected Parcel constructor and
 * allocates RawMessage arrays.
 */
package thorium.message;

import android.os.Parcel;
import android.os.Parcelable;

final class RawMessageCreator implements Parcelable.Creator<RawMessage> {
    @Override
    public RawMessage createFromParcel(Parcel in) {
        return new RawMessage(in);
    }

    @Override
    public RawMessage[] newArray(int size) {
        return new RawMessage[size];
    }
}
