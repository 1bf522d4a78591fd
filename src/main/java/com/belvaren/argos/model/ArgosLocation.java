/*
 * Holds one received position for a transmitter: coordinates, the time it was computed, the time
 * it was received, a status code string, and a database id from BaseEntity. Equality and hashing
 * rest on the computed timestamp alone, so two locations with the same time compare equal whatever
 * their coordinates. writeToParcel and the Parcel constructor must handle fields in the same
 * order, and each encodes a null date as -1.
 */
package com.belvaren.argos.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;

public class ArgosLocation extends BaseEntity implements Parcelable
{
    /**
     * The possible values for the name field; nothing in this class checks name against them.
     */
    final public static String CODE_3 = "3";
    final public static String CODE_2 = "2";
    final public static String CODE_1 = "1";
    final public static String CODE_0 = "0";
    final public static String CODE_A = "A";
    final public static String CODE_B = "B";
    final public static String CODE_Z = "Z";
    final public static String CODE_G = "G";
    /**
     * Possible status codes for locations
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface LocationStatus{}
    private long sourceId;
    private Date timestamp;
    private double latitude;
    private double longitude;
    private String name; // Argos status code
    private Date receivedAt;

    /**
     * Coordinates stay at 0 and the dates and name stay null; with a null timestamp this instance
     * never equals any object.
     */
    public ArgosLocation(long id)
    {
        super(id);
    }

    /**
     * Constructor
     *
     * @param id         id of object in databse
     * @param sourceId   id of transmitter
     * @param timestamp  time the position was computed at
     * @param latitude   location latitude
     * @param longitude  location longitude
     * @param name       location name
     * @param receivedAt time the location was received
     */
    public ArgosLocation(long id, long sourceId, Date timestamp, double latitude, double longitude, String name, Date receivedAt)
    {
        super(id);
        this.sourceId = sourceId;
        this.timestamp = timestamp;
        this.latitude = latitude;
        this.longitude = longitude;
        this.name = name;
        this.receivedAt = receivedAt;
    }

    public Date getReceivedAt()
    {
        return receivedAt;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public String getName()
    {
        return name;
    }

    public Date getTimestamp()
    {
        return timestamp;
    }

    /**
     * Two locations are equal only when both timestamps are non-null and equal, so a location with
     * a null timestamp is unequal even to itself.
     */
    @Override
    public boolean equals(Object object)
    {
        // Locations must have timestamps
        if (timestamp == null) return false;

        // And a valid class type
        if (object == null) return false;
        // isAssignableFrom also accepts subclasses of ArgosLocation.
        if (!ArgosLocation.class.isAssignableFrom(object.getClass())) return false;

        // Test for the timestamp
        ArgosLocation location = (ArgosLocation) object;
        if (location.getTimestamp() == null) return false;

        return location.getTimestamp().equals(timestamp);
    }

    public double getLongitude()
    {
        return longitude;
    }

    public long getSourceId()
    {
        return sourceId;
    }

    @Override
    public int hashCode()
    {
        int hash = 53;
        // Only the timestamp feeds the hash, matching equals; a null timestamp gives 3 * 53 = 159.
        hash = 3 * hash + (timestamp != null ? timestamp.hashCode() : 0);
        return hash;
    }
    
    @Override
    public int describeContents()
    {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // This write order must match the reads in the Parcel constructor; changing one side alone
        // shifts every later field.
        dest.writeLong(getId());
        dest.writeLong(this.sourceId);
        dest.writeLong(this.timestamp != null ? this.timestamp.getTime() : -1);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeString(this.name);
        dest.writeLong(this.receivedAt != null ? this.receivedAt.getTime() : -1);
    }
    
    /**
     * Android looks up this public static CREATOR field to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<ArgosLocation> CREATOR = new LocationCreator();
    
    protected ArgosLocation(Parcel in)
    {
        // The id comes first because it must go to super before any other field is set.
        super(in.readLong());
        this.sourceId = in.readLong();
        long tmpTimestamp = in.readLong();
        // -1 marks a date that was null when written.
        this.timestamp = tmpTimestamp == -1 ? null : new Date(tmpTimestamp);
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.name = in.readString();
        long tmpReceivedAt = in.readLong();
        this.receivedAt = tmpReceivedAt == -1 ? null : new Date(tmpReceivedAt);
    }
}
