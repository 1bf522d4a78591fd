/*
 * Rebuilds FaEvent instances from a Parcel through FaEvent's protected constructor and creates
 * typed arrays, serving as FaEvent.CREATOR.
 */
package com.belvaren.fa.event;

import android.os.Parcel;
import android.os.Parcelable;

/** CREATOR for the FA event. */
   final class FaEventCreator implements Parcelable.Creator<FaEvent> {
        @Override
        public FaEvent createFromParcel(Parcel source) {
            return new FaEvent(source);
        }

        @Override
        public FaEvent[] newArray(int size) {
            return new FaEvent[size];
        }
    }
