/*
 * Carries the outcome of an Argos search through Parcels: the chosen transmitters, names, an
 * optional date range and a mode int. writeToParcel and the Parcel constructor must use the same
 * field order: transmitters, names, start, end, mode. Dates travel as epoch milliseconds, and -1
 * stands for null.
 */
package com.belvaren.argos.search;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belvaren.argos.model.ArgosTransmitter;

import java.util.ArrayList;
import java.util.Date;

public class SearchResult implements Parcelable {

  public static final Parcelable.Creator<SearchResult> CREATOR = new SearchResultCreator();

  @NonNull
  private ArrayList<ArgosTransmitter> transmitters;

  @NonNull
  private ArrayList<String> names;

  @Nullable
  private Date startDate;

  @Nullable
  private Date endDate;

  private int mode;

  public SearchResult(@NonNull ArrayList<ArgosTransmitter> transmitters, @NonNull ArrayList<String> names, @Nullable Date startDate, @Nullable Date endDate, int mode) {
    this.transmitters = transmitters;
    this.names = names;
    this.startDate = startDate;
    this.endDate = endDate;
    this.mode = mode;
  }

  @Nullable
  public Date getEndDate() {
    return endDate;
  }

  public int getMode() { return mode; }

  public ArrayList<String> getNames() { return names; }

  @Nullable
  public Date getStartDate() {
    return startDate;
  }

  @NonNull
  public ArrayList<Long> getTransmitterIds() {
    ArrayList<Long> ids = new ArrayList<>();
    // Guards against a null transmitter list; in that case an empty id list is returned.
    if (transmitters != null) {
      for (ArgosTransmitter transmitter : transmitters) {
        ids.add(transmitter.getId());
      }
    }
    return ids;
  }

  public ArrayList<ArgosTransmitter> getTransmitters() {
    return transmitters;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeTypedList(this.transmitters);
    dest.writeStringList(this.names);
    // Example: a start of 1000 ms is written as 1000, and no start is written as -1. A Date at
    // exactly -1 ms would therefore read back as null.
    dest.writeLong(this.startDate != null ? this.startDate.getTime() : -1);
    dest.writeLong(this.endDate != null ? this.endDate.getTime() : -1);
    dest.writeInt(this.mode);
  }

  protected SearchResult(Parcel in) {
    // Must mirror the order in writeToParcel; reading out of order would mix up the dates and the
    // mode.
    this.transmitters = in.createTypedArrayList(ArgosTransmitter.CREATOR);
    this.names = in.createStringArrayList();
    long tmpStartDate = in.readLong();
    this.startDate = tmpStartDate == -1 ? null : new Date(tmpStartDate);
    long tmpEndDate = in.readLong();
    this.endDate = tmpEndDate == -1 ? null : new Date(tmpEndDate);
    this.mode = in.readInt();
  }
}
