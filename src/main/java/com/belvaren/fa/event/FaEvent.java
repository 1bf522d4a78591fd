/*
 * Represents an event with a type string, location, timestamp, label, integer status and
 * last-update time, and lets it pass between Android components as a Parcelable. writeToParcel and
 * the Parcel constructor must handle the fields in the same order; FaEventCreator calls that
 * constructor when unparcelling. getStatusText and getTypeText turn the status code and type into
 * localized resource strings and return null for values they don't recognize.
 */
package com.belvaren.fa.event;

import android.content.Context;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.belvaren.fa.FaConstants;
import com.belvaren_marlin.R;

public class FaEvent implements Parcelable{
    /**
     * Android finds this static field by the name CREATOR to rebuild instances from a Parcel, so
     * the name must not change.
     */
    public static final Parcelable.Creator<FaEvent> CREATOR = new FaEventCreator();

    private Location location;
    private String type;
    private long timestamp;
    private String label;
    private int status;
    private long lastUpdate;

    public FaEvent(String type, Location location, long timestamp, String label, int status, long lastUpdate) {
        this.type = type;
        this.location = location;
        this.timestamp = timestamp;
        this.label = label;
        this.status = status;

        this.lastUpdate = lastUpdate;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Location getLocation() {
        return location;
    }

    public String getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    /**
     * getTypeText needs a non-null type, so callers can test with this first.
     */
    public boolean hasType() {
        return type != null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes location, type, timestamp, label, status and lastUpdate in that order. The Parcel
        // constructor reads them back in the same order, so any reorder or added field must be
        // made in both places.
        dest.writeParcelable(this.location, flags);
        dest.writeString(this.type);
        dest.writeLong(this.timestamp);
        dest.writeString(this.label);
        dest.writeInt(this.status);
        dest.writeLong(this.lastUpdate);
    }

    public void setTimestamp(long newTimestamp) {
        this.timestamp = newTimestamp;
    }

    /**
     * Codes 0 to 4 map to pending, success, failed, transferring and cancelled. Any other value
     * returns null, which callers displaying the text must handle.
     */
    public String getStatusText(Context context) {
        switch (status) {
            case 0:
                return context.getString(R.string.fa_status_pending);
            case 1:
                return context.getString(R.string.fa_status_success);
            case 2:
                return context.getString(R.string.fa_status_failed);
            case 3:
                return context.getString(R.string.fa_status_transferring);
            case 4:
                return context.getString(R.string.fa_status_cancelled);
            default:
                return null;
        }
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * A switch on a null String throws NullPointerException, so this must only be called when
     * hasType is true.
     */
    public String getTypeText(Context context) {
        switch (type) {
            case FaConstants.TYPE_T0:
                return context.getString(R.string.fa_port_out);
            case FaConstants.TYPE_T1:
                return context.getString(R.string.fa_fish_start);
            case FaConstants.TYPE_T2:
                return context.getString(R.string.fa_fish_stop);
            case FaConstants.TYPE_T3:
                return context.getString(R.string.fa_port_in);
            default:
                return null;
        }
    }

    protected FaEvent(Parcel in) {
        // Passing Location's class loader lets readParcelable create the nested Location object.
        this.location = in.readParcelable(Location.class.getClassLoader());
        this.type = in.readString();
        this.timestamp = in.readLong();
        this.label = in.readString();
        this.status = in.readInt();
        this.lastUpdate = in.readLong();
    }
}
