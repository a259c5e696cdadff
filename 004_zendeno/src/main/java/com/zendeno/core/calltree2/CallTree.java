package com.zendeno.core.calltree2;

/**
 * A call tree as a view holds it: its root node.
 */
public class CallTree
{
    private final CallNode root;

    public CallTree(CallNode root)
    {
        this.root = root;
    }

    public CallNode getRoot()
    {
        return root;
    }
}
