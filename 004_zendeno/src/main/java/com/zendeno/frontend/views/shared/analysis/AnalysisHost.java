package com.zendeno.frontend.views.shared.analysis;

import com.ejt.framework.gui.ApplicationFrame;
import com.zendeno.core.calltree2.FrameKey;
import com.zendeno.frontend.analysisview.AnalysisViewContext;
import com.zendeno.frontend.analysisview.ViewOptions;
import com.zendeno.frontend.views.ResultPanel;

import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A view that analyses are made from, such as the call tree: it turns its selection into the
 * context of an analysis, shows the analysis results beside itself and can return to a node.
 */
public interface AnalysisHost {
    /**
     * @param selectedMarker the selected node
     * @param frameKeys the path from the tree's root to the analysed subtree, empty for all of it
     */
    AnalysisViewContext createAnalysis(DefaultMutableTreeNode selectedMarker, List<FrameKey> frameKeys, ViewOptions options);

    ApplicationFrame getFrame();

    DefaultMutableTreeNode getSelectedNode();

    List<FrameKey> getFrameKeys();

    void showResult(ResultPanel panel);

    void closeResult(ResultPanel panel);

    /**
     * Shows this view again with the given node selected.
     */
    void restore(DefaultMutableTreeNode node);
}
