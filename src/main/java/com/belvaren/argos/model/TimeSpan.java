package com.belvaren.argos.model;

public class TimeSpan extends BaseEntity
{

    private long start;
    private long end;

    /**
     * Constructor
     *
     * @param start beginning of the span
     * @param end   end of the span
     */
    public TimeSpan(long start, long end)
    {
        super(-1);
        this.start = start;
        this.end = end;
    }

    public long getEnd()
    {
        return end;
    }

    public long getStart()
    {
        return start;
    }
}
