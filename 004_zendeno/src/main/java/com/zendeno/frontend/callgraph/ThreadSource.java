package com.zendeno.frontend.callgraph;

import com.zendeno.core.analysis.filter.CoreThreadStatus;

/**
 * Where a dialog of the call graph takes the thread status of the current graph from.
 */
interface ThreadSource {
    interface ThreadStatusProvider {
        CoreThreadStatus getThreadStatus();
    }
}
