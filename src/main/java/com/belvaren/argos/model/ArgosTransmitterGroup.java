package com.belvaren.argos.model;

import java.util.ArrayList;

/**
 * Groups are identified by transmitterCode alone. ArgosSyncTask relies on this to merge references
 * with the same code.
 */
public class ArgosTransmitterGroup
{

    private String transmitterCode;
    private String locationClass;
    private ArrayList<String> transmitterIds;

    /**
     * Keeps the given ID list itself, so adding through getTransmitterIds changes this group.
     */
    public ArgosTransmitterGroup(String transmitterCode, String locationClass, ArrayList<String> transmitterIds)
    {
        this.transmitterCode = transmitterCode;
        this.locationClass = locationClass;
        this.transmitterIds = transmitterIds;
    }

    public String getLocationClass()
    {
        return locationClass;
    }

    public ArrayList<String> getTransmitterIds()
    {
        return transmitterIds;
    }

    public String getTransmitterCode()
    {
        return transmitterCode;
    }

    /**
     * A null code on either side is never equal.
     */
    @Override
    public boolean equals(Object obj)
    {
        if(obj == null) return false;
        if(!ArgosTransmitterGroup.class.isAssignableFrom(obj.getClass())) return false;
        final ArgosTransmitterGroup other = (ArgosTransmitterGroup)obj;
        return !(transmitterCode == null || other.getTransmitterCode() == null) && other.getTransmitterCode().equals(transmitterCode);
    }

    @Override
    public int hashCode()
    {
        int hash = 53;
        hash = 3 * hash + (this.transmitterCode != null ? this.transmitterCode.hashCode() : 0);
        return hash;
    }
}
