/*
 * Parcelable factory for SearchResult: it rebuilds one from a Parcel through the protected
 * constructor and creates arrays of the requested size.
 */
package com.belvaren.argos.search;

import android.os.Parcel;
import android.os.Parcelable;

final class SearchResultCreator implements Parcelable.Creator<SearchResult> {

  @Override
  public SearchResult createFromParcel(Parcel source) {
    return new SearchResult(source);
  }

  @Override
  public SearchResult[] newArray(int size) {
    return new SearchResult[size];
  }
}
