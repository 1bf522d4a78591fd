package fr.mellaren.thorium.services.impl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds MockThoriumService objects from a Parcel for Android parceling.
 */
final class ParcelCreator implements Parcelable.Creator<MockThoriumService> {
@Override
public MockThoriumService createFromParcel(Parcel in) {
	return new MockThoriumService(in);
}

@Override
public MockThoriumService[] newArray(int size) {
	return new MockThoriumService[size];}
}
