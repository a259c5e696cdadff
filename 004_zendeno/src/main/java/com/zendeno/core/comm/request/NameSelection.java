package com.zendeno.core.comm.request;

import java.io.Serializable;

/**
 * The class names that a request is limited to, as a filter text; EMPTY limits nothing.
 */
public class NameSelection implements Serializable {
    public static final NameSelection EMPTY = new NameSelection("");

    private final String filter;

    public NameSelection(String filter) {
        this.filter = filter;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NameSelection && filter.equals(((NameSelection)o).filter);
    }

    @Override
    public int hashCode() {
        return filter.hashCode();
    }
}
