package com.zendeno.core.calltree2;

/**
 * One frame of a call stack: the method key and the line number. Two frame keys with the same key
 * and line are equal.
 */
public class FrameKey
{
    private final Long key;

    private final short lineNumber;

    public FrameKey(Long key, short lineNumber)
    {
        this.key = key;
        this.lineNumber = lineNumber;
    }

    public Long getKey()
    {
        return key;
    }

    public Long getId()
    {
        return key;
    }

    public short getLineNumber()
    {
        return lineNumber;
    }

    public boolean equals(Object o)
    {
        return o instanceof FrameKey && ((FrameKey) o).lineNumber == lineNumber
            && java.util.Objects.equals(((FrameKey) o).key, key);
    }

    public int hashCode()
    {
        return java.util.Objects.hashCode(key) * 31 + lineNumber;
    }

    public String toString()
    {
        return key + " (" + lineNumber + ")";
    }
}
