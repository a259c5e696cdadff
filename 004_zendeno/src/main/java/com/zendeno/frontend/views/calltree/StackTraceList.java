package com.zendeno.frontend.views.calltree;

import com.zendeno.frontend.FrontendController;

import javax.swing.JList;

/**
 * The frames of a stack trace, one a row.
 */
public class StackTraceList extends JList<Object> {
    public StackTraceList(FrontendController frontend) {
        setVisibleRowCount(15);
    }
}
