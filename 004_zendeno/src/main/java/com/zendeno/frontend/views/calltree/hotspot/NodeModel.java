package com.zendeno.frontend.views.calltree.hotspot;

import com.zendeno.core.config.calltree.GroupingMode;
import com.zendeno.frontend.ViewHost;

/**
 * What the nodes of a call tree view are labelled with: the methods that the window knows and
 * the grouping of the view.
 */
public interface NodeModel {
    ViewHost getViewHost();

    GroupingMode getGroupingMode();
}
