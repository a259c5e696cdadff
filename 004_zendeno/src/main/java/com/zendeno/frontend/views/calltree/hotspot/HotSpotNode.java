package com.zendeno.frontend.views.calltree.hotspot;

import com.zendeno.core.calltree2.CallNode;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of a call tree or hot spot view, standing for one call tree node.
 */
public class HotSpotNode extends DefaultMutableTreeNode {
    public HotSpotNode(CallNode callNode) {
        super(callNode);
    }

    public CallNode getCallNode() {
        return (CallNode) getUserObject();
    }

    /**
     * The call tree node whose method is selected.
     */
    public CallNode getSelection() {
        return getCallNode();
    }

    public short getLine() {
        return getCallNode().getLineNumber();
    }
}
