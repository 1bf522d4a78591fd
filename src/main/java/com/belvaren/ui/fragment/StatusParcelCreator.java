/*
 * Rebuilds an EditWhitelistFragment.DialogType from a parcel by reading an int as its ordinal; an
 * int outside the enum's range throws ArrayIndexOutOfBoundsException.
 */
package com.belvaren.ui.fragment;

import android.os.Parcel;
import android.os.Parcelable;

final class StatusParcelCreator implements
		Parcelable.Creator<EditWhitelistFragment.DialogType> {
	@Override
	public EditWhitelistFragment.DialogType createFromParcel(Parcel in) {

		return EditWhitelistFragment.DialogType.values()[in.readInt()];
	}

	@Override
	public EditWhitelistFragment.DialogType[] newArray(int size) {

		return new EditWhitelistFragment.DialogType[size];
	}
}
