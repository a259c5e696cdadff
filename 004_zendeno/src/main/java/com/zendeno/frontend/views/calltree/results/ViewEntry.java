/*
 * Groups what an open analysis window is made of, all fixed at construction except the pinned
 * flag. The selected node is not stored: getNode asks the context each time, so it returns
 * whatever the context holds then.
 */
package com.zendeno.frontend.views.calltree.results;

import com.zendeno.frontend.analysisview.AnalysisView;
import com.zendeno.frontend.analysisview.AnalysisViewContext;
import com.zendeno.frontend.ui.view.ViewComponent;
import com.zendeno.frontend.views.ResultPanel;
import com.zendeno.frontend.views.shared.analysis.AnalysisHost;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * One open analysis window: the analysis, its window and component, the view it was made from and
 * the node that was selected there.
 */
public class ViewEntry {
    private final AnalysisView analysis;
    private final ResultPanel window;
    private final AnalysisHost source;
    private final AnalysisViewContext context;
    private final ViewComponent component;
    /**
     * The only mutable state; setPinned writes it without notifying anyone.
     */
    private boolean pinned;

    public ViewEntry(AnalysisView analysis, ResultPanel window, AnalysisHost source, AnalysisViewContext context, ViewComponent component, boolean pinned) {
        this.analysis = analysis;
        this.window = window;
        this.source = source;
        this.context = context;
        this.component = component;
        this.pinned = pinned;
    }

    public AnalysisView getAnalysis() {
        return analysis;
    }

    public ResultPanel getWindow() {
        return window;
    }

    public AnalysisHost getSource() {
        return source;
    }

    /**
     * Delegates to the context, so the entry keeps no copy of the node.
     */
    public DefaultMutableTreeNode getNode() {
        return context.getHotSpotNode();
    }

    public AnalysisViewContext getContext() {
        return context;
    }

    public ViewComponent getComponent() {
        return component;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }
}
