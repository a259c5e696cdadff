package com.zendeno.frontend.ui.common.selection;

/**
 * Turns a view's thread selection into the text that the IDE link sends.
 */
public class SelectionConverter {
    /** "" for no selection or NONE, else the selected thread's name. */
    public static String toThreadSelection(Object threadFilter) {
        return threadFilter == null || threadFilter == Selection.NONE ? "" : threadFilter.toString();
    }
}
