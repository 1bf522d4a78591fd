package fr.mellaren.thorium.services.impl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds ParcelablePayload objects from a Parcel for Android parceling.
 */
final class ParcelCreator implements Parcelable.Creator<ParcelablePayload> {
@Override
public ParcelablePayload createFromParcel(Parcel in) {
	return new ParcelablePayload(in);
}

@Override
public ParcelablePayload[] newArray(int size) {
	return new ParcelablePayload[size];}
}
