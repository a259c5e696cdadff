package com.zendeno.core.util;

import com.zendeno.core.calltree2.CallNode;

/**
 * A call node visitor: preVisit hands each node to enterNode and postVisit to exitNode.
 */
public class NodeVisitor implements TreeVisitor
{
    public boolean preVisit(Object node)
    {
        return enterNode((CallNode) node);
    }

    public void postVisit(Object node)
    {
        exitNode((CallNode) node);
    }

    public boolean enterNode(CallNode node)
    {
        return true;
    }

    public void exitNode(CallNode node)
    {
    }
}
