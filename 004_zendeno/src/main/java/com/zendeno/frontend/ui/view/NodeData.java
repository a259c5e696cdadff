package com.zendeno.frontend.ui.view;

import com.zendeno.agent.probe.config.ProbeFilter;

/**
 * The data that the nodes of a view are made from.
 */
public interface NodeData {
    /**
     * @return the probes that the data covers
     */
    ProbeFilter getProbeFilter();
}
