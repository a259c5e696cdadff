/*
 * Bundles the choices that control how hot spots are computed: the summation mode, the handling of
 * unprofiled classes, and the metric that supplies the wording in toString. It serves as the
 * selected item of the options combo box, which compares options with equals.
 */
package com.zendeno.frontend.hotspot;

import com.zendeno.core.config.calltree.UnprofiledClassesMode;

public class HotSpotOption
{
    private SummationMode summation;
    private UnprofiledClassesMode unprofiled;
    private HotSpotMetric metric;

    public HotSpotOption(SummationMode summation, UnprofiledClassesMode unprofiled, HotSpotMetric metric)
    {
        this.summation = summation;
        this.unprofiled = unprofiled;
        this.metric = metric;
    }

    /**
     * Defaults to self summation, with unprofiled classes shown separately.
     */
    public HotSpotOption(HotSpotMetric metric)
    {
        this(SummationMode.SELF, UnprofiledClassesMode.SEPARATE, metric);
    }

    public SummationMode getSummation()
    {
        return summation;
    }

    public UnprofiledClassesMode getUnprofiled()
    {
        return unprofiled;
    }

    /**
     * Compares only summation and unprofiled mode, so two options that differ only in metric are
     * equal; hashCode uses the same two fields.
     */
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HotSpotOption that = (HotSpotOption) o;

        if (summation != that.summation) return false;
        if (unprofiled != that.unprofiled) return false;

        return true;
    }

    public int hashCode()
    {
        // Calls hashCode on both enum fields, so either being null raises NullPointerException.
        int result = summation.hashCode();
        result = 31 * result + unprofiled.hashCode();

        return result;
    }

    /**
     * Builds the display text from the summation description in the metric's plural wording. The
     * suffix ", only profiled" is appended only when unprofiled classes are added to the calling
     * class.
     */
    public String toString()
    {
        StringBuilder text = new StringBuilder(summation.describe(metric.getPlural()));

        if (unprofiled == UnprofiledClassesMode.ADD_TO_CALLING_CLASS)
            text.append(", only profiled");

        return text.toString();
    }
}
