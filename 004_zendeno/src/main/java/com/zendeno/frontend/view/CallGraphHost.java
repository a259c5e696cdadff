package com.zendeno.frontend.view;

import com.zendeno.integrations.commands.ShowAnalysisCommand;

/**
 * A view of the window that holds a call graph, which the IDE asks to show an analysis of a
 * method.
 */
public interface CallGraphHost {
    /**
     * @return the call graph, or null if none is shown
     */
    CallGraph getCallGraph();

    /**
     * A call graph that opens the analysis that the IDE asks for.
     */
    interface CallGraph {
        void showAnalysis(ShowAnalysisCommand command);
    }
}
