package com.zendeno.frontend.hotspot;

/**
 * Names the two quantities that hot spots can be measured by, together with the lowercase words
 * that labels and option descriptions insert for them.
 */
public enum HotSpotMetric
{
    TIMES("time", "times"),

    /**
     * Both forms are the same text, so wording that picks singular or plural reads the same for
     * allocations.
     */
    ALLOCATIONS("allocated memory", "allocated memory");

    private final String singular;

    private final String plural;

    private HotSpotMetric(String singular, String plural)
    {
        this.singular = singular;
        this.plural = plural;
    }

    /**
     * Lowercase description in singular form.
     */
    public String getSingular()
    {
        return singular;
    }

    /**
     * Lowercase description in plural form.
     */
    public String getPlural()
    {
        return plural;
    }
}
