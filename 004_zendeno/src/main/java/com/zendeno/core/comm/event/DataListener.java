package com.zendeno.core.comm.event;

/**
 * Receives responses of the types it registered for.
 */
public interface DataListener {
    void dataReceived(DataEvent event);
}
