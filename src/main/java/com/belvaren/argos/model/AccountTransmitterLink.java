package com.belvaren.argos.model;

/**
 * The id is always -1 from this constructor.
 */
public class AccountTransmitterLink extends BaseEntity
{
    private long accountId;
    private long transmitterId;

    /**
     * Constructor
     *
     * @param accountId     the linked account's row id
     * @param transmitterId the linked transmitter's row id
     */
    public AccountTransmitterLink(long accountId, long transmitterId)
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
