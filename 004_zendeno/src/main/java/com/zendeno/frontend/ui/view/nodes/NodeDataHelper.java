package com.zendeno.frontend.ui.view.nodes;

import com.zendeno.agent.probe.config.ProbeFilter;
import com.zendeno.frontend.ui.view.NodeData;

import java.util.Collections;

/**
 * Resolves the node data that a view is bound to.
 */
public class NodeDataHelper {
    private static final NodeData NONE = () -> new ProbeFilter(Collections.emptySet());

    /**
     * @return the data, or data of no probes when the view is bound to none
     */
    public static NodeData resolve(NodeData model) {
        return model != null ? model : NONE;
    }
}
