package com.belvaren.argos.model;

public class TimeSpan extends BaseEntity
{

    private long syncTransmitterId;
    private long locationId;

    /**
     * Constructor
     *
     * @param syncTransmitterId the sync transmitter row id
     * @param locationId        the location row id
     */
    public TimeSpan(long syncTransmitterId, long locationId)
    {
        super(-1);
        this.syncTransmitterId = syncTransmitterId;
        this.locationId = locationId;
    }

    public long getLocationId()
    {
        return locationId;
    }

    public long getSyncTransmitterId()
    {
        return syncTransmitterId;
    }
}
