package com.zendeno.core.calltree2;

import java.util.List;

/**
 * A call node that carries labels; the nodes it creates carry labels too.
 */
public class LabeledCallNode extends CallNode
{
    private List<NodeLabel> labelList;

    public LabeledCallNode(Long key, short lineNumber)
    {
        super(key, lineNumber);
    }

    public CallNode createNode(Long key, short lineNumber)
    {
        return new LabeledCallNode(key, lineNumber);
    }

    public List<NodeLabel> getLabelList()
    {
        return labelList;
    }

    public void setLabelList(List<NodeLabel> labelList)
    {
        this.labelList = labelList;
    }
}
