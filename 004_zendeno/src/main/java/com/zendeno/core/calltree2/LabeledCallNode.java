package com.zendeno.core.calltree2;

/**
 * A call node that carries labels.
 */
public class LabeledCallNode extends CallNode
{
    public LabeledCallNode(Long key, short lineNumber)
    {
        super(key, lineNumber);
    }
}
