/*
 * Wraps a data response in an EventObject, so a data listener receives the sender as the event
 * source together with the response.
 */
package com.zendeno.core.comm.event;

import com.zendeno.core.comm.response.DataResponse;

import java.util.EventObject;

/**
 * A response passed on to a data listener.
 */
public class DataEvent extends EventObject {
    private final DataResponse response;

    public DataEvent(Object source, DataResponse response) {
        super(source);
        this.response = response;
    }

    public DataResponse getResponse() {
        return response;
    }
}
