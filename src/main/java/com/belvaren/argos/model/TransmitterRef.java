package com.belvaren.argos.model;

import android.os.Parcel;
import android.os.Parcelable;

public class TransmitterRef extends BaseEntity implements Parcelable
{

    private String name;
    private String key;
    private String label;

    public TransmitterRef()
    {
        super(-1);
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public String getKey()
    {
        return key;
    }

    @Override
    public boolean equals(Object object)
    {
        if (object == null) return false;

        // Subclass instances can compare equal to a TransmitterRef.
        if (!TransmitterRef.class.isAssignableFrom(object.getClass())) return false;

        TransmitterRef zone = (TransmitterRef) object;
        // Equality rests on key alone. Two refs with null keys never compare equal.
        return key != null && zone.getKey() != null && key.equals(zone.getKey());
    }

    @Override
    public int hashCode()
    {
        int hash = 53;
        // The hash uses key only, matching equals. A null key gives 3 * 53 = 159.
        hash = 3 * hash + (key != null ? key.hashCode() : 0);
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
        // This order must match the reads in the Parcel constructor: id, name, key, label.
        dest.writeLong(getId());
        dest.writeString(this.name);
        dest.writeString(this.key);
        dest.writeString(this.label);
    }
    
    public TransmitterRef(long id, String name, String key, String label)
    {
        super(id);
        this.name = name;
        this.key = key;
        this.label = label;
    }

    public String getLabel()
    {
        return label;
    }

    public void setKey(String key)
    {
        this.key = key;
    }
    
    public static final Parcelable.Creator<TransmitterRef> CREATOR = new TransmitterRefCreator();
    
    protected TransmitterRef(Parcel in)
    {
        super(in.readLong());
        this.name = in.readString();
        this.key = in.readString();
        this.label = in.readString();
    }
}
