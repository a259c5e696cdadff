package com.zendeno.core.calltree2;

/**
 * The class filter of a call tree request, as the user typed it. EMPTY filters nothing.
 */
public class ClassFilter
{
    public static final ClassFilter EMPTY = new ClassFilter("");

    private final String text;

    public ClassFilter(String text)
    {
        this.text = text;
    }

    public String getText()
    {
        return text;
    }

    /**
     * A filter typed as text has no definition behind it.
     */
    public com.ejt.framework.filter.FilterDefinition getFilter()
    {
        return null;
    }
}
