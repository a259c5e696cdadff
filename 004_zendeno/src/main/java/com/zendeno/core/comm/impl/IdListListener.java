package com.zendeno.core.comm.impl;

import java.util.Collection;

/**
 * Told when the set of class ids the agent has sent changes.
 */
public interface IdListListener {
    void idsChanged(Collection<Long> contents);
}
