/*
 * Extends NodeResult with an optional NodeMerger detail result, which builders leave null when
 * details are off.
 */
package com.zendeno.core.calltree;

import com.zendeno.core.calltree2.CallNode;

public class NodeResult2 extends NodeResult {
    private NodeMerger.MergeResult details;

    public NodeResult2(CallNode root, NodeMerger.MergeResult details) {
        super(root);
        this.details = details;
    }

    public NodeMerger.MergeResult getDetails() {
        return details;
    }
}
