/*
 * Represents one transmitter with an id string, a description and a color, and can be passed as a
 * Parcelable. For equals and hashCode, its identity is the transmitter id alone.
 */
package com.belvaren.argos.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ArgosTransmitter extends BaseEntity implements Parcelable
{

    public static final Creator<ArgosTransmitter> CREATOR = new ArgosTransmitterCreator();

    private String transmitterId;
    private String description;

    private int color;

    public ArgosTransmitter()
    {
        // Uses -1 as the entity id; the other fields stay null or 0 until they are set.
        super(-1);
    }

    public void setTransmitterId(String transmitterId)
    {
        this.transmitterId = transmitterId;
    }

    public String getTransmitterId()
    {
        return transmitterId;
    }

    public int getColor()
    {
        return color;
    }

    public String getDescription()
    {
        return description;
    }

    @Override
    public boolean equals(Object obj)
    {
        // A null transmitterId is never equal to anything, not even to the same object. Subclasses
        // can match because isAssignableFrom accepts them, and the entity id, description and
        // color are ignored.
        if(transmitterId == null) return false;
        if(obj == null) return false;
        if(!ArgosTransmitter.class.isAssignableFrom(obj.getClass())) return false;
        final ArgosTransmitter other = (ArgosTransmitter)obj;
        if(other.getTransmitterId() == null) return false;
        return other.getTransmitterId().equals(transmitterId);
    }

    @Override
    public int hashCode()
    {
        int hash = 53;
        // Gives 3 * 53 plus the hash of the transmitterId, or 159 when the id is null, which
        // matches equals using only that id.
        hash = 3 * hash + (this.transmitterId != null ? this.transmitterId.hashCode() : 0);
        return hash;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeLong(this.getId());
        dest.writeString(this.transmitterId);
        dest.writeString(this.description);
        dest.writeInt(this.color);
    }

    public ArgosTransmitter(long id, String transmitterId, String description, int color)
    {
        super(id);
        this.transmitterId = transmitterId;
        this.description = description;
        this.color = color;
    }

    public void setColor(int color)
    {
        this.color = color;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    protected ArgosTransmitter(Parcel in)
    {
        // Reads in the same order that writeToParcel writes: entity id, transmitterId,
        // description, color.
        super(in.readLong());
        this.transmitterId = in.readString();
        this.description = in.readString();
        this.color = in.readInt();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }
}
