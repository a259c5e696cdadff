/*
 * A ResultView typed to a FlatTreeBuilder flat result; it adds no behaviour, so its tree and
 * labels come entirely from ResultView's display.
 */
package com.zendeno.frontend.views.calltree.results;

import com.zendeno.core.calltree.FlatTreeBuilder;
import com.zendeno.frontend.analysisview.AnalysisView;
import com.zendeno.frontend.analysisview.AnalysisViewContext;
import com.zendeno.frontend.views.ResultPanel;

/**
 * The cumulated outgoing calls of a method.
 */
public class OutgoingCallsView extends ResultView<FlatTreeBuilder.FlatResult, AnalysisViewContext> {
    public OutgoingCallsView(ResultPanel panel, AnalysisViewContext context, AnalysisView analysis) {
        super(panel, context, analysis);
    }
}
