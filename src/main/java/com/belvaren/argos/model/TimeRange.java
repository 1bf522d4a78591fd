package com.belvaren.argos.model;

/**
 * The id is always -1 from this constructor. Nothing checks that start comes before end.
 */
public class TimeRange extends BaseEntity
{
    private long start;
    private long end;

    /**
     * Constructor
     *
     * @param start beginning of the range
     * @param end   end of the range
     */
    public TimeRange(long start, long end)
    {
        super(-1);
        this.start = start;
        this.end = end;
    }

    public long getStart()
    {
        return start;
    }

    public long getEnd()
    {
        return end;
    }
}
