package com.zendeno.core.model.connection;

import com.zendeno.api.platform.connection.Connection;
import com.zendeno.api.platform.descriptors.Descriptor;

/**
 * A connection that resolves the keys of tree nodes to their descriptors.
 */
public interface ModelConnection extends Connection
{
    Descriptor lookupDescriptor(Long key);
}
