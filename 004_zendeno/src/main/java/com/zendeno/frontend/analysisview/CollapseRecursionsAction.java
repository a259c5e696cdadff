/*
 * Analysis action that merges recursive calls in the resolved call tree, starting from the
 * selected node's selection, and shows the merged tree in a CollapsedRecursionView. canRun refuses
 * to start while a view filter is set, telling the user so, and otherwise defers to the base
 * check. A result counts as empty when NodeMerger reports a count of zero, and the empty message
 * then applies. Self time is switched on in the view options on top of the base totals.
 */
package com.zendeno.frontend.analysisview;

import com.ejt.framework.gui.Shortcuts;
import com.zendeno.core.calltree.NodeMerger;
import com.zendeno.core.calltree.NodeResult;
import com.zendeno.core.calltree2.CallNode;
import com.zendeno.frontend.MessageDialogs;
import com.zendeno.frontend.ui.view.ViewComponent;
import com.zendeno.frontend.views.ResultPanel;
import com.zendeno.frontend.views.calltree.hotspot.HotSpotNode;
import com.zendeno.frontend.views.calltree.results.CollapsedRecursionView;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class CollapseRecursionsAction extends AbstractAnalysis {
    /**
     * Alt plus the platform menu modifier plus L.
     */
    public static final KeyStroke acceleratorKey = KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.ALT_MASK | Shortcuts.MENU_MASK);

    public CollapseRecursionsAction() {
        putValue(Action.NAME, "Collapse Recursions");
        putValue(Action.ACCELERATOR_KEY, acceleratorKey);
        putValue(Action.SHORT_DESCRIPTION, "Collapse recursions and show in a new view");
    }

    protected NodeMerger.MergeResult createStatistics(CallNode root, AnalysisViewContext context) {
        HotSpotNode node = (HotSpotNode) context.getHotSpotNode();
        NodeMerger merger = new NodeMerger();
        // A node without a selection passes a null key to the merger. The node's line, the
        // inverted CPU-times flag and the size mode are passed through unchanged.
        return merger.buildTree(root, node.getSelection() != null ? node.getSelection().getKey() : null, node.getLine(), !context.hasCpuTimes(), context.isSizeMode());
    }

    @Override
    protected void configure(ViewOptions options) {
        // Calls super first, so the base options such as totals are set before self time.
        super.configure(options);
        options.setShowSelfTime(true);
    }

    protected boolean hasNoResults(NodeMerger.MergeResult result) {
        return result.getCount() == 0;
    }

    @Override
    protected String getEmptyMessage() {
        return "No recursions were found in the selected part of the call tree";
    }

    protected CollapsedRecursionView createCollapsedView(ResultPanel panel, AnalysisViewContext context) {
        return new CollapsedRecursionView(panel, context, this);
    }

    @Override
    protected boolean isRecursive() {
        return true;
    }

    @Override
    public boolean canRun(AnalysisViewContext context) {
        // Any non-empty filter string blocks the run; an empty one falls through to the base
        // check.
        if (!context.getViewFilter().isEmpty()) {
            MessageDialogs.showNotice(getFrame(), "Please remove the view filter", "The collapsed recursion analysis can not be calculated when a view filter is set.\n\nPlease remove the view filter and invoke the action again.", 2);
            return false;
        }
        return super.canRun(context);
    }

    @Override
    protected NodeResult createResult(CallNode root, AnalysisViewContext context) {
        return createStatistics(root, context);
    }

    @Override
    protected ViewComponent createView(ResultPanel panel, AnalysisViewContext context) {
        return createCollapsedView(panel, context);
    }

    @Override
    protected boolean isEmptyResult(Object result) {
        return hasNoResults((NodeMerger.MergeResult) result);
    }
}
