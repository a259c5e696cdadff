package com.zendeno.integrations.commands;

import com.zendeno.integrations.data.MethodDescriptor;

/**
 * A method removed from a graph: alone, or with the call path that ends in it.
 */
@Serialize
public class RemovalEntry {
    @Serialize
    private MethodDescriptor method;
    @Serialize
    private boolean path;

    private RemovalEntry() {
    }

    public RemovalEntry(MethodDescriptor method, boolean path) {
        this.method = method;
        this.path = path;
    }

    public MethodDescriptor getMethod() {
        return method;
    }

    public boolean isPath() {
        return path;
    }
}
