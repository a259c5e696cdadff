package com.zendeno.core.comm.event;

import java.util.EventObject;

/**
 * Progress of a request, passed on to progress listeners.
 */
public class ProgressEvent extends EventObject {
    public ProgressEvent(Object source, int requestId, ProgressDetails details, int percentage) {
        super(source);
    }
}
