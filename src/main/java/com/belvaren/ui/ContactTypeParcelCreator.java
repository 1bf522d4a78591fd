/*
 * Rebuilds a ContactScreen from a Parcel by reading its ordinal.
 */
package com.belvaren.ui;

import android.os.Parcel;
import android.os.Parcelable;

final class ContactTypeParcelCreator implements Parcelable.Creator<ContactActivity.ContactScreen> {
    @Override
    public ContactActivity.ContactScreen createFromParcel(Parcel source) {
        // The int indexes values(), so the enum order must match the order used when it was
        // written. An out-of-range value throws ArrayIndexOutOfBoundsException.
        return ContactActivity.ContactScreen.values()[source.readInt()];
    }

    @Override
    public ContactActivity.ContactScreen[] newArray(int size) {
        return new ContactActivity.ContactScreen[size];
    }
}
