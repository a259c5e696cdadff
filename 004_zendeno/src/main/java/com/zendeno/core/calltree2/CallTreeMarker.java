package com.zendeno.core.calltree2;

/**
 * A marker row in a call tree path, shown with its text.
 */
public class CallTreeMarker
{
    private final String text;

    public CallTreeMarker(String text)
    {
        this.text = text;
    }

    public String toString()
    {
        return text;
    }
}
