/*
 * Holds an event code from 0 to 255, the modem type it belongs to and a confirmed flag. It writes
 * them to an Android Parcel as an int, the modem ordinal (or -1 for none) and one byte, which the
 * parcel constructor reads back in that order.
 */
package app.iridium.model.impl;

import android.os.Parcel;
import android.os.Parcelable;

import app.iridium.model.ModemType;

public class Event implements Parcelable {
    private int value;
    private ModemType modemType;
    private boolean confirmed;

    public Event(int value, ModemType modemType, boolean confirmed) {
        // Both ends are inclusive: 0 and 255 pass, -1 and 256 throw.
        if (value < 0 || value > 255)
            throw new IllegalArgumentException("Event value must be positive and lesser than 255");
        this.value = value;
        this.modemType = modemType;
        this.confirmed = confirmed;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public int getValue() {
        return value;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.value);
        dest.writeInt(this.modemType == null ? -1 : this.modemType.ordinal());
        dest.writeByte((byte) (this.confirmed ? 1 : 0));
    }

    public void setValue(int value) {
        if (value < 0 || value > 255)
            throw new IllegalArgumentException("Event value must be positive and lesser than 255");
        this.value = value;
    }

    public ModemType getModemType() {
        return modemType;
    }

    public void setModemType(ModemType modemType) {
        this.modemType = modemType;
    }

    protected Event(Parcel in) {
        this.value = in.readInt();
        int tmpDeviceType = in.readInt();
        // Rebuilds the type from its ordinal, so the ModemType constant order must be the same
        // when writing and reading; this path skips the range check.
        this.modemType = tmpDeviceType == -1 ? null : ModemType.values()[tmpDeviceType];
        this.confirmed = in.readByte() != 0;
    }

    public static final Creator<Event> CREATOR = new MessageCreator();
}
