package com.zendeno.frontend.views.cpu;

import com.zendeno.core.analysis.filter.CoreThreadStatus;
import com.zendeno.frontend.ui.common.selection.Selection;

/**
 * The threads a call graph was calculated for: the thread selection and the thread status.
 */
public class CallGraphContext {
    private final Object threadSelection;
    private final CoreThreadStatus threadStatus;

    public CallGraphContext(Object threadSelection, CoreThreadStatus threadStatus) {
        this.threadSelection = threadSelection == null ? Selection.NONE : threadSelection;
        this.threadStatus = threadStatus == null ? CoreThreadStatus.ALL : threadStatus;
    }

    public Object getThreadSelection() {
        return threadSelection;
    }

    public CoreThreadStatus getThreadStatus() {
        return threadStatus;
    }

    /** Whether one thread is selected rather than all of them. */
    public boolean getThreadSelectionMode() {
        return threadSelection != Selection.NONE;
    }
}
