/*
 * Rebuilds a FragmentTag from a parcel by reading one string and looking up the enum constant with
 * that name; newArray gives the parcel framework typed arrays.
 */
package com.belvaren.ui;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator that restores an EncryptionSettingsActivity.FragmentTag from its enum name
 */
final class EncryptionModeCreator implements Parcelable.Creator<EncryptionSettingsActivity.FragmentTag> {

	@Override
	public EncryptionSettingsActivity.FragmentTag createFromParcel(Parcel source) {
		String mode = source.readString();
		// valueOf throws IllegalArgumentException if the string names no constant.
		return EncryptionSettingsActivity.FragmentTag.valueOf(mode);
	}

	@Override
	public EncryptionSettingsActivity.FragmentTag[] newArray(int size) {
		return new EncryptionSettingsActivity.FragmentTag[size];
	}
}
