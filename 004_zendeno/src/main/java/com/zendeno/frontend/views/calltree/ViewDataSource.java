package com.zendeno.frontend.views.calltree;

import com.zendeno.agent.probe.config.ProbeFilter;
import com.zendeno.core.calltree.NodeResult;
import com.zendeno.core.calltree2.CallNode;
import com.zendeno.frontend.ui.view.NodeData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The nodes of a view's result, loaded down to a depth limit.
 */
public class ViewDataSource implements NodeData {
    private final NodeResult data;
    private final List<CallNode> nodes = new ArrayList<>();
    private Integer limit;

    /**
     * @param cpuData whether the data holds CPU times; the nodes are loaded alike
     * @param loaded whether the nodes are loaded at once
     */
    public ViewDataSource(Object data, boolean cpuData, boolean loaded) {
        this.data = (NodeResult) data;
        if (loaded) {
            load();
        }
    }

    /**
     * @param limit the depth down to which nodes are loaded, null for all
     */
    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public void load() {
        nodes.clear();
        if (data != null && data.getTree() != null) {
            add(data.getTree(), 0);
        }
    }

    private void add(CallNode node, int depth) {
        if (limit != null && depth >= limit) {
            return;
        }
        Iterator<CallNode> children = node.childIterator();
        while (children.hasNext()) {
            CallNode child = children.next();
            nodes.add(child);
            add(child, depth + 1);
        }
    }

    @Override
    public ProbeFilter getProbeFilter() {
        return new ProbeFilter(Collections.emptySet());
    }
}
