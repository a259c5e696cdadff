package com.zendeno.frontend.hotspot;

/**
 * How the value of a hot spot is summed: from the time spent in the method itself, or including
 * the calls it makes. The lowercase name is the value in saved options.
 */
public enum SummationMode
{
    SELF("Self"),
    TOTAL("Total");

    private final String text;

    private SummationMode(String text)
    {
        this.text = text;
    }

    /**
     * E.g. "Self times" for the plural "times".
     */
    public String describe(String quantity)
    {
        return text + " " + quantity;
    }

    /**
     * Null for an unknown or null name.
     */
    public static SummationMode fromName(String name)
    {
        for (SummationMode mode : values())
        {
            if (mode.name().toLowerCase().equals(name))
                return mode;
        }
        return null;
    }
}
