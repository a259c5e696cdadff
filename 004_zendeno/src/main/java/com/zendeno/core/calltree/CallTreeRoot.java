package com.zendeno.core.calltree;

import com.zendeno.core.calltree2.CallNode;

/**
 * The root of a call tree that the agent sent; it stands for no method, so its key and line are 0.
 */
public class CallTreeRoot extends CallNode {
    public CallTreeRoot() {
        super(0L, (short) 0);
    }
}
