package com.zendeno.frontend.views.shared.hotspots;

import com.zendeno.core.calltree2.CallNode;

/**
 * A node that an analysis can be made for: it names a call node.
 */
public interface AnalysisNode {
    CallNode getCallNode();
}
