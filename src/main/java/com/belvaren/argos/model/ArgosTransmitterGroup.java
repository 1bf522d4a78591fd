package com.belvaren.argos.model;

import java.util.ArrayList;

/**
 * Groups are identified by username alone. ArgosSyncTask relies on this to merge accounts
 * with the same username.
 */
public class ArgosTransmitterGroup
{

    private String username;
    private String password;
    private ArrayList<String> transmitterIds;

    /**
     * Keeps the given ID list itself, so adding through getTransmitterIds changes this group.
     */
    public ArgosTransmitterGroup(String username, String password, ArrayList<String> transmitterIds)
    {
        this.username = username;
        this.password = password;
        this.transmitterIds = transmitterIds;
    }

    public String getPassword()
    {
        return password;
    }

    public ArrayList<String> getTransmitterIds()
    {
        return transmitterIds;
    }

    public String getUsername()
    {
        return username;
    }

    /**
     * A null username on either side is never equal.
     */
    @Override
    public boolean equals(Object obj)
    {
        if(obj == null) return false;
        if(!ArgosTransmitterGroup.class.isAssignableFrom(obj.getClass())) return false;
        final ArgosTransmitterGroup other = (ArgosTransmitterGroup)obj;
        return !(username == null || other.getUsername() == null) && other.getUsername().equals(username);
    }

    @Override
    public int hashCode()
    {
        int hash = 53;
        hash = 3 * hash + (this.username != null ? this.username.hashCode() : 0);
        return hash;
    }
}
