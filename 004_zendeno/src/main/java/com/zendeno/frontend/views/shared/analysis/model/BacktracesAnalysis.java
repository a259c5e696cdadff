/*
 * Builds an inverted call tree for the selected method. createResult takes the call node key of
 * the selected hot spot node and walks the analysed tree from its root. Each node with that key
 * becomes a path under a new root: the method first, then its callers going upward. Every node on
 * that path adds the occurrence's value and count, so paths that share callers are merged and
 * their totals are summed.
 */
package com.zendeno.frontend.views.shared.analysis.model;

import com.zendeno.core.calltree.NodeResult;
import com.zendeno.core.calltree2.CallNode;
import com.zendeno.core.calltree2.FrameKey;
import com.zendeno.frontend.analysisview.AbstractAnalysis;
import com.zendeno.frontend.analysisview.AnalysisViewContext;
import com.zendeno.frontend.ui.view.ViewComponent;
import com.zendeno.frontend.views.ResultPanel;
import com.zendeno.frontend.views.calltree.hotspot.HotSpotNode;
import com.zendeno.frontend.views.calltree.results.ResultView;

import java.util.Iterator;

import javax.swing.Action;

/**
 * Analysis that shows the backtraces of the selected method: the call paths that lead to it, the
 * method at the top and its callers below, with the time and calls spent in the method on each
 * path.
 */
public class BacktracesAnalysis extends AbstractAnalysis<ResultView<NodeResult, AnalysisViewContext>, NodeResult> {
    public BacktracesAnalysis() {
        putValue(Action.NAME, "Show Backtraces");
        putValue(Action.SHORT_DESCRIPTION, "Show the call paths that lead to the selected method");
    }

    @Override
    protected NodeResult createResult(CallNode root, AnalysisViewContext context) {
        // The cast assumes that the context's hot spot node is a HotSpotNode.
        Long key = ((HotSpotNode)context.getHotSpotNode()).getCallNode().getKey();
        // This node only holds the collected paths and is never shown; an empty child list means
        // that no occurrence was found.
        CallNode result = new CallNode(0L, (short)0);
        collect(root, key, result);
        return new NodeResult(result);
    }

    private static void collect(CallNode node, Long key, CallNode result) {
        Iterator<CallNode> children = node.childIterator();
        while (children.hasNext()) {
            CallNode child = children.next();
            // A match is not searched further, so calls of the method that lie below another call
            // of the same method are counted inside the outer one.
            if (key.equals(child.getKey())) {
                CallNode path = result.getOrCreateChild(new FrameKey(key, (short)0));
                path.addValueAndCount(child.getValue(), child.getCount());
                // The walk stops at the first ancestor that has no parent and leaves it out. For
                // example, root→a→m (5, 1 call) and root→b→a→m (3, 2 calls) give m(8, 3)→a(8,
                // 3)→b(3, 2).
                for (CallNode caller = child.getParent(); caller != null && caller.getParent() != null; caller = caller.getParent()) {
                    path = path.getOrCreateChild(new FrameKey(caller.getKey(), (short)0));
                    path.addValueAndCount(child.getValue(), child.getCount());
                }
            } else {
                collect(child, key, result);
            }
        }
    }

    @Override
    protected boolean isEmptyResult(Object result) {
        return ((NodeResult)result).getTree().getChildCount() == 0;
    }

    @Override
    protected String getEmptyMessage() {
        return "No occurrences of the selected method were found in the call tree";
    }

    @Override
    protected boolean isRecursive() {
        return false;
    }

    @Override
    protected ViewComponent createView(ResultPanel panel, AnalysisViewContext context) {
        return new ResultView<NodeResult, AnalysisViewContext>(panel, context, this);
    }
}
