package com.zendeno.core.comm.request;

import com.zendeno.agent.comm.RequestParameters;
import com.zendeno.core.model.ViewFilter;

/**
 * Sets the filter of the classes the agent's views show.
 */
public class ViewFilterParams implements RequestParameters {
    private final ViewFilter filter;

    public ViewFilterParams(ViewFilter filter) {
        this.filter = filter;
    }
}
