package com.zendeno.frontend.views;

import com.zendeno.frontend.ui.common.TreeModel;

/**
 * What a view tells of its tree for the hot spot handling: whether it is a call graph, and its
 * tree model, if it has one.
 */
public interface HotSpotState {
    boolean isCallGraph();

    TreeModel<?> getTreeModel();
}
