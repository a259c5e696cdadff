package com.zendeno.core.commands.callback;

import com.zendeno.core.comm.event.UpdateEvent;

/**
 * Receives the updates that the agent sends for a requested call tree.
 */
public interface TreeUpdateCallback {
    void dataReceived(UpdateEvent event);
}
