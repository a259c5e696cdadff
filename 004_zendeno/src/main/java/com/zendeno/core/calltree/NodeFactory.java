/*
 * Declares one method that creates a child call node under a given parent.
 */
package com.zendeno.core.calltree;

import com.zendeno.core.calltree2.CallNode;

public interface NodeFactory {
    CallNode createChild(CallNode parent, Recorder mapping, boolean noValues, boolean noCounts);
}
