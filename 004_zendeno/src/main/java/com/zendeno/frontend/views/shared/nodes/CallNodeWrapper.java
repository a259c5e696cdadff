package com.zendeno.frontend.views.shared.nodes;

import com.zendeno.core.calltree2.CallNode;
import com.zendeno.frontend.views.calltree.hotspot.HotSpotNode;
import com.zendeno.frontend.views.shared.hotspots.AnalysisNode;

/**
 * A call node as a tree node that analyses can be made for.
 */
public class CallNodeWrapper extends HotSpotNode implements AnalysisNode {
    /**
     * @param parent the node above, or null for a node that stands alone
     */
    public CallNodeWrapper(CallNode callNode, CallNodeWrapper parent) {
        super(callNode);
        if (parent != null) {
            parent.add(this);
        }
    }
}
