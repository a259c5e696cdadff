package com.zendeno.frontend.ui.common.selection;

import java.util.Set;

/**
 * The methods that a call tree starts from (null for all of them) and the threads it is made of.
 */
public class MethodSelection {
    private final Set<Long> rootIds;
    private final Object threadFilter;

    public MethodSelection(Set<Long> rootIds, Object threadFilter) {
        this.rootIds = rootIds;
        this.threadFilter = threadFilter;
    }

    public Set<Long> getRootIds() {
        return rootIds;
    }

    public Object getThreadFilter() {
        return threadFilter;
    }
}
