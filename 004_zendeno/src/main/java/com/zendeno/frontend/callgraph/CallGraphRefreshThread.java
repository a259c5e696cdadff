/*
 * Draws the owning view's graph result on its own thread with the grouping, thread selection,
 * status, frames, removal settings and filter captured at construction, then applies the view's
 * graph options. Only afterwards does it queue the event-thread step that adds the requested
 * method nodes, so they go into the finished graph, and turns on the buttons that showWaiting
 * disabled.
 */
package com.zendeno.frontend.callgraph;

import com.zendeno.core.analysis.filter.CoreThreadStatus;
import com.zendeno.core.config.calltree.GroupingMode;
import com.zendeno.frontend.MessageDialogs;
import com.zendeno.frontend.hotspot.RemoveConfig;

import java.util.List;

// Recalculates the graph layout off the event thread, then re-enables the view on the event thread.
class CallGraphRefreshThread
extends Thread {
    final CallGraphView2 view;
    final GroupingMode mode;
    final Object selected;
    final CoreThreadStatus status;
    final List frames;
    final RemoveConfig removeConfig;
    final String filter;
    final List nodes;

    CallGraphRefreshThread(CallGraphView2 callGraphView2, GroupingMode mode, Object selected, CoreThreadStatus status, List frames, RemoveConfig removeConfig, String filter, List nodes) {
        this.view = callGraphView2;
        this.mode = mode;
        this.selected = selected;
        this.status = status;
        this.frames = frames;
        this.removeConfig = removeConfig;
        this.filter = filter;
        this.nodes = nodes;
    }

    @Override
    public void run() {
        // graphResult is read when the thread runs rather than stored at construction, so it draws
        // whatever result the view holds at that moment.
        this.view.graphPanel.refresh(this.view.graphResult, this.mode, this.selected, this.status, this.frames, this.removeConfig, this.filter);
        this.view.applyGraphOptions(false);
        MessageDialogs.invokeLater(new Runnable(){

            @Override
            public void run() {
                CallGraphRefreshThread.this.view.addSelectedNodes(CallGraphRefreshThread.this.nodes);
                CallGraphRefreshThread.this.view.stopButton.setEnabled(true);
                CallGraphRefreshThread.this.view.recordButton.setEnabled(true);
                CallGraphRefreshThread.this.view.showCard("graph");
            }
        });
    }
}
