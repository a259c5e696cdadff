package com.zendeno.frontend.views.calltree;

import com.zendeno.core.calltree2.CallNode;

/**
 * The call tree of a session that analyses are calculated from.
 */
public interface CallTreeSource {
    /**
     * The current tree, or null while there is none.
     */
    CallNode getRoot();

    void refresh();
}
