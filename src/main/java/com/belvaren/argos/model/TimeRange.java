package com.belvaren.argos.model;

/**
 * The id is always -1 from this constructor.
 */
public class TimeRange extends BaseEntity
{
    private long accountId;
    private long transmitterId;

    /**
     * Constructor
     *
     * @param accountId     the linked account's row id
     * @param transmitterId the linked transmitter's row id
     */
    public TimeRange(long accountId, long transmitterId)
    {
        super(-1);
        this.accountId = accountId;
        this.transmitterId = transmitterId;
    }

    public long getAccountId()
    {
        return accountId;
    }

    public long getTransmitterId()
    {
        return transmitterId;
    }
}
