package com.zendeno.core.calltree;

import com.zendeno.core.calltree2.CallNode;
import com.zendeno.core.calltree2.MethodNode2;

class TreeUtil {
    /**
     * Links a merged node to a node of the source tree that it stands for.
     */
    static void link(MethodNode2 node, CallNode source) {
        node.link(source);
    }
}
