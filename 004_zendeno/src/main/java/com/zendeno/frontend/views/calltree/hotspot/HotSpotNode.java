package com.zendeno.frontend.views.calltree.hotspot;

import com.zendeno.core.calltree2.CallNode;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of a call tree or hot spot view, standing for one call tree node.
 */
public class HotSpotNode extends DefaultMutableTreeNode {
    private HotSpotSource dataSource;

    public HotSpotNode(CallNode callNode) {
        super(callNode);
    }

    /**
     * @param dataSource the tree the node belongs to
     */
    public HotSpotNode(CallNode callNode, HotSpotSource dataSource) {
        super(callNode);
        this.dataSource = dataSource;
    }

    /**
     * The tree the node belongs to, or null for a node made without one.
     */
    public HotSpotSource getDataSource() {
        return dataSource;
    }

    /**
     * The node's own value: in an allocation tree, the bytes allocated.
     */
    public long getSizeValue() {
        return getCallNode().getValue();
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
