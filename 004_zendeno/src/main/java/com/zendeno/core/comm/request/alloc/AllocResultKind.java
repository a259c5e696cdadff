package com.zendeno.core.comm.request.alloc;

/**
 * What an allocation request asks for: the allocation call tree as the views show it, or the tree
 * that a call graph is built from.
 */
public enum AllocResultKind {
    TREE, GRAPH
}
