package com.zendeno.frontend.views.calltree.results;

/**
 * Refers to the entry that an analysis window shows now; a reload puts a new one in.
 */
public class ViewHandle {
    private ViewEntry entry;

    public ViewEntry getEntry() {
        return entry;
    }

    public void setEntry(ViewEntry entry) {
        this.entry = entry;
    }
}
