package com.zendeno.elevation;

import java.io.Serializable;

/**
 * A piece of work that the elevated helper service runs on behalf of the profiler.
 */
public interface ElevationCommand<T> extends Serializable {

    T execute() throws Throwable;

    /**
     * The result when the work is called off before it ran.
     */
    T getFallbackResult();
}
