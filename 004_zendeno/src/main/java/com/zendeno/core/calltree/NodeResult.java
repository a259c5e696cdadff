package com.zendeno.core.calltree;

import com.zendeno.core.calltree2.CallNode;

/**
 * The tree that an analysis computed.
 */
public class NodeResult {
    private final CallNode tree;

    public NodeResult(CallNode tree) {
        this.tree = tree;
    }

    public CallNode getTree() {
        return tree;
    }
}
