package com.zendeno.api.platform.structures;

/**
 * A measured value, such as the total time of a call tree node.
 */
public interface ProfilingValue
{
    long getValue();
}
