/*
 * Holds the object id, search direction and the force, showClassLoaders and sort flags of a
 * path-to-root request, each set once by the constructor.
 */
package com.zendeno.core.comm.request.heap;

import com.zendeno.agent.comm.RequestParameters;

/**
 * Asks for the path from a heap object to a GC root.
 */
public class PathToRootParams implements RequestParameters {
    /**
     * A boxed Long, unlike the primitive ids of the other heap requests, so it can be null; the
     * constructor does not check it.
     */
    private final Long objectId;
    private final int searchDirection;
    private final boolean force;
    private final boolean showClassLoaders;
    private final boolean sort;

    public PathToRootParams(Long objectId, int searchDirection, boolean force, boolean showClassLoaders, boolean sort) {
        this.objectId = objectId;
        this.searchDirection = searchDirection;
        this.force = force;
        this.showClassLoaders = showClassLoaders;
        this.sort = sort;
    }
}
