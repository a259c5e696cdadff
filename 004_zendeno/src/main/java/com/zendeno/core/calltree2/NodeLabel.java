package com.zendeno.core.calltree2;

/**
 * A label on a call node, such as a probe event: its type, its description, the time spent per
 * thread status (indexed by CoreThreadStatus.getBase()) and how often it occurred.
 */
public class NodeLabel
{
    private final int type;

    private final String description;

    private final long[] times;

    private final int count;

    public NodeLabel(int type, String description, long[] times, int count)
    {
        this.type = type;
        this.description = description;
        this.times = times;
        this.count = count;
    }

    public int getType()
    {
        return type;
    }

    public String getDescription()
    {
        return description;
    }

    /**
     * A base beyond the recorded statuses has no time.
     */
    public long getTime(int base)
    {
        return base < times.length ? times[base] : 0L;
    }

    public int getCount()
    {
        return count;
    }
}
