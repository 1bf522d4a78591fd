package com.belvaren.argos.model;

abstract public class BaseEntity
{
    /**
     * -1 marks an entity with no assigned id. The constructor replaces it with the value passed
     * in.
     */
    private long id = -1;

    public BaseEntity(long id)
    {
        this.id = id;
    }

    /**
     * Returns the entity ID
     *
     * @return the entity ID
     */
    public long getId()
    {
        return id;
    }

    /**
     * Set the entity ID
     *
     * @param id the entity ID
     */
    public void setId(long id)
    {
        this.id = id;
    }
}
