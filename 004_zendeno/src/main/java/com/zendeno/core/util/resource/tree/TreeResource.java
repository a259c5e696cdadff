package com.zendeno.core.util.resource.tree;

/**
 * Metrics held by a tree node; release frees them.
 */
public interface TreeResource
{
    void release();
}
