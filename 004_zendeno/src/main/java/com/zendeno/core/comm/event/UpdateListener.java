package com.zendeno.core.comm.event;

/**
 * Receives what a connection reports: its state changes, data and progress.
 */
public interface UpdateListener {
    void updateReceived(UpdateEvent event);
}
