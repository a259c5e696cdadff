package com.zendeno.frontend.views;

import com.ejt.framework.gui.ApplicationFrame;
import com.zendeno.core.config.calltree.GroupingMode;
import com.zendeno.frontend.ViewHost;
import com.zendeno.frontend.common.view.ResultView;
import com.zendeno.frontend.hotspot.HotSpotContext;
import com.zendeno.frontend.ui.common.ViewParent;
import com.zendeno.frontend.views.calltree.hotspot.toolbar.HotSpotActions;

import javax.swing.Action;

/**
 * The CPU part of a session in the profiler's window: the views of recorded CPU data hang from it,
 * share its record action, and name their methods through the window's view host.
 */
public class CpuSession implements ViewParent, HotSpotContext {
    private final ApplicationFrame frame;
    private final ViewHost viewHost;
    private final Action recordAction;

    /**
     * @param frame the window; its controller is the views' controller
     */
    public CpuSession(ApplicationFrame frame, ViewHost viewHost, Action recordAction) {
        this.frame = frame;
        this.viewHost = viewHost;
        this.recordAction = recordAction;
    }

    @Override
    public Object getController() {
        return frame.getController();
    }

    @Override
    public ApplicationFrame getFrame() {
        return frame;
    }

    /** Starts and stops the recording of CPU data. */
    public Action getRecordAction() {
        return recordAction;
    }

    /** Called before a view requests a tree: the data is sent with each request, so nothing is kept back. */
    public void prepareRequest() {
    }

    /** The context that the analyses of this session's views name their methods in. */
    public HotSpotContext getViewContext() {
        return this;
    }

    @Override
    public ViewHost getViewHost() {
        return viewHost;
    }

    @Override
    public GroupingMode getGroupingMode() {
        return GroupingMode.METHOD;
    }

    /** The session itself shows no result tree. */
    @Override
    public ResultView<?> getView() {
        return null;
    }

    @Override
    public HotSpotActions getActions() {
        return null;
    }
}
