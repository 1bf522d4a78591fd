/*
 * Lets Android rebuild Event objects from a Parcel through Event's parcel constructor and allocate
 * Event arrays.
 */
package app.iridium.model.impl;

import android.os.Parcel;
import android.os.Parcelable;

final class MessageCreator implements Parcelable.Creator<Event> {
    @Override
    public Event createFromParcel(Parcel source) {
        return new Event(source);
    }

    @Override
    public Event[] newArray(int size) {
        return new Event[size];
    }
}
