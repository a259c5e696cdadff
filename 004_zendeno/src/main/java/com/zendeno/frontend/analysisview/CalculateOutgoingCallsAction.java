/*
 * Analysis action that collects the cumulated calls made by the selected hot spot node's method
 * within the resolved call tree, and shows them in an OutgoingCallsView. createResult hands the
 * root and the selected node's call-node key to FlatTreeBuilder, and createView builds the view.
 * The typed helpers sit behind the untyped overrides that the base class calls.
 */
package com.zendeno.frontend.analysisview;

import com.ejt.framework.gui.Shortcuts;
import com.zendeno.core.calltree.FlatTreeBuilder;
import com.zendeno.core.calltree.NodeResult;
import com.zendeno.core.calltree2.CallNode;
import com.zendeno.frontend.ui.view.ViewComponent;
import com.zendeno.frontend.views.ResultPanel;
import com.zendeno.frontend.views.calltree.hotspot.HotSpotNode;
import com.zendeno.frontend.views.calltree.results.OutgoingCallsView;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class CalculateOutgoingCallsAction extends AbstractAnalysis {
    /**
     * Alt plus the platform menu modifier plus G.
     */
    public static final KeyStroke acceleratorKey = KeyStroke.getKeyStroke(KeyEvent.VK_G, InputEvent.ALT_MASK | Shortcuts.MENU_MASK);

    public CalculateOutgoingCallsAction() {
        putValue(Action.NAME, "Calculate Cumulated Outgoing Calls");
        putValue(Action.ACCELERATOR_KEY, acceleratorKey);
        putValue(Action.SHORT_DESCRIPTION, "Show the cumulated outgoing calls for the selected method");
    }

    protected FlatTreeBuilder.FlatResult createStatistics(CallNode root, AnalysisViewContext context) {
        // Assumes the context's selected node is a HotSpotNode; the cast fails otherwise.
        HotSpotNode node = (HotSpotNode) context.getHotSpotNode();
        CallNode src = node.getCallNode();
        FlatTreeBuilder builder = new FlatTreeBuilder();
        // The third argument is true when the context has no CPU times; the fourth carries the
        // context's size mode.
        return builder.build(root, src.getKey(), !context.hasCpuTimes(), context.isSizeMode());
    }

    protected boolean hasNoResults(FlatTreeBuilder.FlatResult result) {
        // Every result counts as non-empty here, whatever the builder returned.
        return false;
    }

    @Override
    protected String getEmptyMessage() {
        return "No occurrences of the selected method were found in the call tree";
    }

    protected OutgoingCallsView createOutgoingView(ResultPanel panel, AnalysisViewContext context) {
        return new OutgoingCallsView(panel, context, this);
    }

    @Override
    protected boolean isRecursive() {
        return false;
    }

    @Override
    protected NodeResult createResult(CallNode root, AnalysisViewContext context) {
        return createStatistics(root, context);
    }

    @Override
    protected ViewComponent createView(ResultPanel panel, AnalysisViewContext context) {
        return createOutgoingView(panel, context);
    }

    @Override
    protected boolean isEmptyResult(Object result) {
        return hasNoResults((FlatTreeBuilder.FlatResult) result);
    }
}
