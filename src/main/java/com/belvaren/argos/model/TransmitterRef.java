package com.belvaren.argos.model;

import android.os.Parcel;
import android.os.Parcelable;

public class TransmitterRef extends BaseEntity implements Parcelable
{

    private String name;
    private String username;
    private String password;

    public TransmitterRef()
    {
        super(-1);
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public String getUsername()
    {
        return username;
    }

    @Override
    public boolean equals(Object object)
    {
        if (object == null) return false;

        // Subclass instances can compare equal to an TransmitterRef.
        if (!TransmitterRef.class.isAssignableFrom(object.getClass())) return false;

        TransmitterRef other = (TransmitterRef) object;
        // Equality rests on username alone. Two accounts with null usernames never compare equal.
        return username != null && other.getUsername() != null && username.equals(other.getUsername());
    }

    @Override
    public int hashCode()
    {
        int hash = 53;
        // The hash uses username only, matching equals. A null username gives 3 * 53 = 159.
        hash = 3 * hash + (username != null ? username.hashCode() : 0);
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
        // This order must match the reads in the Parcel constructor: id, name, username, password.
        dest.writeLong(getId());
        dest.writeString(this.name);
        dest.writeString(this.username);
        dest.writeString(this.password);
    }
    
    public TransmitterRef(long id, String name, String username, String password)
    {
        super(id);
        this.name = name;
        this.username = username;
        this.password = password;
    }

    public String getPassword()
    {
        return password;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }
    
    public static final Parcelable.Creator<TransmitterRef> CREATOR = new TransmitterRefCreator();
    
    protected TransmitterRef(Parcel in)
    {
        super(in.readLong());
        this.name = in.readString();
        this.username = in.readString();
        this.password = in.readString();
    }
}
