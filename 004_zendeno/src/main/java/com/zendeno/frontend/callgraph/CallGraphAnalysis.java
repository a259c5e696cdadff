package com.zendeno.frontend.callgraph;

import com.zendeno.core.analysis.filter.CoreThreadStatus;
import com.zendeno.core.calltree2.CallNode;
import com.zendeno.core.calltree2.ClassFilter;
import com.zendeno.core.calltree2.FrameKey;
import com.zendeno.core.calltree2.MethodInfo;
import com.zendeno.core.config.calltree.GroupingMode;
import com.zendeno.frontend.analysisview.AnalysisViewContext;
import com.zendeno.frontend.analysisview.ViewOptions;
import com.zendeno.frontend.hotspot.HotSpotContext;
import com.zendeno.frontend.ui.common.FilterSettings;
import com.zendeno.frontend.views.calltree.CallTreeSource;
import com.zendeno.frontend.views.shared.analysis.AnalysisHost;
import com.zendeno.frontend.views.shared.hotspots.AnalysisNode;
import com.zendeno.integrations.data.MethodNode;

import gnu.trove.map.TLongObjectMap;

import java.util.List;
import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * An analysis made from the call graph for one method. The thread selection, roots, filters, node
 * map and title describe the graph it comes from; its tree is the call tree of the view's current
 * graph, so a reload follows the graph.
 */
class CallGraphAnalysis extends AnalysisViewContext {
    private final CallGraphView2 view;

    CallGraphAnalysis(AnalysisNode node, ViewOptions options, List<FrameKey> path, Object threadSelection, Set<Long> rootIds,
            CoreThreadStatus threadStatus, boolean singleThread, CallGraphView2 view, HotSpotContext viewContext,
            AnalysisHost host, ClassFilter classFilter, String filterText, FilterSettings typeFilter,
            TLongObjectMap<MethodNode<MethodInfo>> nodeMap, String title) {
        super((DefaultMutableTreeNode)node, options, path, GroupingMode.METHOD, viewContext, filterText);
        this.view = view;
    }

    @Override
    public CallNode resolveRoot(CallTreeSource source) {
        CallGraphView graph = view.graphResult;
        return graph == null ? null : graph.getCallTree();
    }
}
