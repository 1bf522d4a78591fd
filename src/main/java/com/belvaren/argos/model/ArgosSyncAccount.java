package com.belvaren.argos.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Date;

public class ArgosSyncAccount extends ArgosRecordBase implements Parcelable
{
    private long accountId;

    /**
     * Constructor
     */
    public ArgosSyncAccount()
    {
        // Id -1, null dates, zero counters and null state.
        super(-1, null, null, 0, null, 0, 0, null);
    }

    /**
     * Creates one CSV entry for a key-value pair
     *
     * @param key   the entry key
     * @param value its value
     *
     * @return a serialized version of this entry
     */
    public @NonNull String formatPair(@NonNull String key, @NonNull String value)
    {
        // The first field is always 1. formatPair("a", "b") gives "1,a,b". Nothing is escaped, so
        // a comma inside key or value adds a field.
        String result = "";
        result += 1;
        result += ",";
        result += key;
        result += ",";
        result += value;
        return result;
    }

    /**
     * Creates one CSV entry from an account
     *
     * @param account the account to serialize
     *
     * @return a serialized version of this entry
     */
    public @NonNull String formatAccount(@NonNull TransmitterRef account)
    {
        // A null username or password is written as the text "null" by string concatenation.
        String result = "";
        result += 1;
        result += ",";
        result += account.getUsername();
        result += ",";
        result += account.getPassword();
        return result;
    }

    public void setAccountId(long accountId)
    {
        this.accountId = accountId;
    }

    public long getAccountId()
    {
        return accountId;
    }

    /**
     * Creates the request for an account and stores it as the raw transmitters value
     *
     * @param account the account to build the request for
     *
     * @return the request
     */
    public String buildRequest(@NonNull TransmitterRef account)
    {
        String request = "";

        // Keep the request on this record
        request = formatAccount(account);
        // Each call replaces rawTransmitters, so only the last account's request is kept.
        setRawTransmitters(request);

        return request;
    }

    /**
     * To pass the current object via bundle between App Components
     *
     * @return the bundle with the extras
     */
    public @NonNull Bundle toBundle()
    {
        Bundle bundle = new Bundle();
        // Readers must look up the same key to get this account back.
        bundle.putParcelable("key_argos_sync_account_parcelable", this);
        return bundle;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // This order must match the Parcel constructor.
        dest.writeLong(getId());
        dest.writeLong(this.accountId);
        dest.writeLong(this.startDate != null ? this.startDate.getTime() : -1);
        dest.writeLong(this.endDate != null ? this.endDate.getTime() : -1);
        dest.writeInt(this.status);
        dest.writeLong(this.sentBytes);
        dest.writeLong(this.elapsedMs);
        // Stored as the enum ordinal, or -1 for null. Reordering the constants of NetworkType
        // changes how existing parcels read back.
        dest.writeInt(this.syncState == null ? -1 : this.syncState.ordinal());
        dest.writeString(this.rawTransmitters);
    }

    public static final Parcelable.Creator<ArgosSyncAccount> CREATOR = new AccountCreator();

    public ArgosSyncAccount(long id, long accountId, Date startDate, Date endDate, int status, String rawTransmitters, long sentBytes, long elapsedMs, app.iridium.model.NetworkType syncState)
    {
        super(id, startDate, endDate, status, rawTransmitters, sentBytes, elapsedMs, syncState);
        this.accountId = accountId;
    }

    protected ArgosSyncAccount(Parcel in)
    {
        super(in.readLong());
        this.accountId = in.readLong();
        long tmpStartDate = in.readLong();
        this.startDate = tmpStartDate == -1 ? null : new Date(tmpStartDate);
        long tmpEndDate = in.readLong();
        this.endDate = tmpEndDate == -1 ? null : new Date(tmpEndDate);
        this.status = in.readInt();
        this.sentBytes = in.readLong();
        this.elapsedMs = in.readLong();
        int tmpSyncState = in.readInt();
        this.syncState = tmpSyncState == -1 ? null : app.iridium.model.NetworkType.values()[tmpSyncState];
        this.rawTransmitters = in.readString();
    }
}
