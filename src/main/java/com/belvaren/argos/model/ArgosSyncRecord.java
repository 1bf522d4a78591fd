/*
 * Describes one transmitter sync request and the results reported for it. buildQuery flattens the
 * limit, date range, class filter and per-account transmitter lists into one delimited string,
 * which callers store in rawTransmitters. getTransmitterCountMap splits that same string apart
 * again to list every requested id, so the two methods must agree on the separators. writeToParcel
 * and the Parcel constructor must keep the same field order.
 */
package com.belvaren.argos.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.iridium.model.NetworkType;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ArgosSyncRecord extends ArgosRecordBase implements Parcelable
{

    public static final Creator<ArgosSyncRecord> CREATOR = new SyncStateCreator();
    /**
     * Holds semicolon-separated id|count pairs, which getTransmitterCountMap reads.
     */
    private String transmitterCounts;

    public ArgosSyncRecord()
    {
        super(-1, null, null, 0, null, 0, 0, null);
    }

    @NonNull
    public String buildQuery(@Nullable Integer count, @Nullable Date startDate, @Nullable Date endDate, @NonNull List<String> classes, @NonNull ArrayList<ArgosTransmitterGroup> transmitters)
    {
        // Layout is 2,count,start,end,$classes$user,password,id|id$user,password,id. For example,
        // count 50, start 1000 ms, no end, classes [A, B] and one group U/P with ids 1 and 2 give
        // 2,50,1000,,$A,B$U,P,1|2.
        StringBuilder query = new StringBuilder();
        int cmdIndex = 2;
        query.append(cmdIndex);
        query.append(",");
        // A null or zero count leaves the field empty; every empty field still keeps its comma, so
        // later fields stay at fixed positions.
        if (count != null && count != 0) query.append(count);
        query.append(",");
        if(startDate != null) query.append(startDate.getTime());
        query.append(",");
        if(endDate != null) query.append(endDate.getTime());

        query.append(",");
        query.append("$");
        // An empty list and a list of exactly 8 entries both leave the class section empty, which
        // gives $$.
        if(classes.size() > 0 && classes.size() != 8){
            for(int classIndex = 0; classIndex < classes.size(); classIndex++){
                if(classIndex != 0) query.append(",");
                query.append(classes.get(classIndex));
            }
        }
        query.append("$");

        for(int groupIndex = 0; groupIndex < transmitters.size(); groupIndex++){
            if(groupIndex != 0) query.append("$");
            query.append(transmitters.get(groupIndex).getUsername());
            query.append(",");
            query.append(transmitters.get(groupIndex).getPassword());
            query.append(",");
            for(int tIndex = 0; tIndex < transmitters.get(groupIndex).getTransmitterIds().size(); tIndex++){
                if(tIndex != 0) query.append('|');
                query.append(transmitters.get(groupIndex).getTransmitterIds().get(tIndex));
            }
        }
        return query.toString();
    }

    public void setTransmitterCounts(String transmitterCounts)
    {
        this.transmitterCounts = transmitterCounts;
    }

    public String getTransmitterCounts()
    {
        return transmitterCounts;
    }

    @NonNull
    public HashMap<String, Integer> getTransmitterCountMap()
    {
        HashMap<String, Integer> counts = new HashMap<>();
        // Both strings must be non-null; otherwise the map is returned empty.
        if (transmitterCounts != null && rawTransmitters != null) {
            String[] transmitters = transmitterCounts.split(";");
            for (String t : transmitters) {
                String[] count = t.split("\\|");
                // Entries without a | are skipped, and a non-numeric count makes Integer.valueOf
                // throw NumberFormatException.
                if (count.length > 1) counts.put(count[0], Integer.valueOf(count[1]));
            }
            // Account groups start at index 2, after the header and class sections; when no group
            // was written, String.split drops the trailing empty section and the loop is skipped.
            String[] groups = rawTransmitters.split("\\$");
            if (groups.length > 2) {
                for (int i = 2; i < groups.length; i++) {
                    String[] classIds = groups[i].split(",");
                    if (classIds.length > 2) {
                        String[] transmitterIds = classIds[2].split("\\|");
                        for (String id : transmitterIds) {
                            // Ids that appear in the query but not in transmitterCounts are added
                            // with 0, while ids already counted keep their value: counts 1|5 with
                            // query ids 1 and 2 give {1=5, 2=0}.
                            if(!counts.containsKey(id)) counts.put(id, 0);
                        }
                    }
                }
            }
        }
        return counts;
    }

    @NonNull
    public Bundle toBundle()
    {
        Bundle bundle = new Bundle();
        // Stores the record itself under one fixed key; the receiver has to read it back with that
        // same key.
        bundle.putParcelable("key_argos_sync_transmitters_parcelable", this);
        return bundle;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeLong(this.getId());
        dest.writeString(rawTransmitters);
        // Null dates and a null syncState are written as -1, and the Parcel constructor turns -1
        // back into null.
        dest.writeLong(this.startDate != null ? this.startDate.getTime() : -1);
        dest.writeLong(this.endDate != null ? this.endDate.getTime() : -1);
        dest.writeInt(this.status);
        dest.writeString(this.message);
        dest.writeLong(this.sentBytes);
        dest.writeLong(this.elapsedMs);
        // The enum is stored by its ordinal, so reordering the NetworkType constants changes what
        // a parcel written earlier decodes to.
        dest.writeInt(this.syncState == null ? -1 : this.syncState.ordinal());
        dest.writeString(this.transmitterCounts);
    }

    public ArgosSyncRecord(long id, String rawTransmitters, Date startDate, Date endDate, int status, String message, long sentBytes, long elapsedMs, String transmitterCounts, NetworkType syncState)
    {
        super(id, startDate, endDate, status, message, sentBytes, elapsedMs, syncState);
        this.rawTransmitters = rawTransmitters;
        this.transmitterCounts = transmitterCounts;
    }

    protected ArgosSyncRecord(Parcel in)
    {
        super(in.readLong());
        this.rawTransmitters = in.readString();
        long tmpStartDate = in.readLong();
        this.startDate = tmpStartDate == -1 ? null : new Date(tmpStartDate);
        long tmpEndDate = in.readLong();
        this.endDate = tmpEndDate == -1 ? null : new Date(tmpEndDate);
        this.status = in.readInt();
        this.message = in.readString();
        this.sentBytes = in.readLong();
        this.elapsedMs = in.readLong();
        int tmpSyncState = in.readInt();
        this.syncState = tmpSyncState == -1 ? null : NetworkType.values()[tmpSyncState];
        this.transmitterCounts = in.readString();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }
}
