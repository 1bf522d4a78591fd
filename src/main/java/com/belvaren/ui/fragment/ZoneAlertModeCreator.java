/*
 * Rebuilds a ZoneAlertMode from a parcel by reading the stored constant name. An unknown name
 * makes valueOf throw IllegalArgumentException, and a null one throws NullPointerException.
 */
package com.belvaren.ui.fragment;

import android.os.Parcel;
import android.os.Parcelable;

final class ZoneAlertModeCreator implements Parcelable.Creator<ZoneAlertDialogFragment.ZoneAlertMode> {

    @Override
    public ZoneAlertDialogFragment.ZoneAlertMode createFromParcel(Parcel source) {
        return Enum.valueOf(ZoneAlertDialogFragment.ZoneAlertMode.class, source.readString());
    }

    @Override
    public ZoneAlertDialogFragment.ZoneAlertMode[] newArray(int size) {
        return new ZoneAlertDialogFragment.ZoneAlertMode[size];
    }
}
