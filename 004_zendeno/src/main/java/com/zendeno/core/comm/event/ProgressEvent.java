package com.zendeno.core.comm.event;

import java.util.EventObject;

/**
 * Progress of a request, passed on to progress listeners.
 */
public class ProgressEvent extends EventObject {
    private final int requestId;
    private final ProgressDetails details;
    private final int percentage;

    public ProgressEvent(Object source, int requestId, ProgressDetails details, int percentage) {
        super(source);
        this.requestId = requestId;
        this.details = details;
        this.percentage = percentage;
    }

    public int getRequestId() {
        return requestId;
    }

    public ProgressDetails getDetails() {
        return details;
    }

    public int getPercentage() {
        return percentage;
    }
}
