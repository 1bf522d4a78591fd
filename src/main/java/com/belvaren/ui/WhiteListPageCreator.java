/*
 * Rebuilds a WhiteListPage from a parcel by indexing values() with the int read.
 */
package com.belvaren.ui;

import android.os.Parcel;
import android.os.Parcelable;

final class WhiteListPageCreator implements Parcelable.Creator<WhiteListActivity.WhiteListPage> {
        @Override
        public WhiteListActivity.WhiteListPage createFromParcel(Parcel in) {
            // The int must be a valid ordinal; any other index throws.
            return WhiteListActivity.WhiteListPage.values()[in.readInt()];
        }

        @Override
        public WhiteListActivity.WhiteListPage[] newArray(int size) {
            return new WhiteListActivity.WhiteListPage[size];
        }
}
