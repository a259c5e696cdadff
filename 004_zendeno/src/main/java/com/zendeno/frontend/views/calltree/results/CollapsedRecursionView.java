/*
 * A ResultView typed to a NodeMerger merge result; the tree, labels and expansion all come from
 * ResultView, and the constructor only passes its arguments on.
 */
package com.zendeno.frontend.views.calltree.results;

import com.zendeno.core.calltree.NodeMerger;
import com.zendeno.frontend.analysisview.AnalysisView;
import com.zendeno.frontend.analysisview.AnalysisViewContext;
import com.zendeno.frontend.views.ResultPanel;

/**
 * A call tree whose recursions are merged.
 */
public class CollapsedRecursionView extends ResultView<NodeMerger.MergeResult, AnalysisViewContext> {
    public CollapsedRecursionView(ResultPanel panel, AnalysisViewContext context, AnalysisView analysis) {
        super(panel, context, analysis);
    }
}
