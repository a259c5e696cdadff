package com.zendeno.frontend.remote;

import com.zendeno.core.comm.event.ProgressEvent;

/**
 * Told how far a running request of the profiled JVM has come.
 */
public interface ProgressListener {
    void progressChanged(ProgressEvent event);
}
