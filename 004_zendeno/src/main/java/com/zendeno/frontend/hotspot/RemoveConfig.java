package com.zendeno.frontend.hotspot;

import com.zendeno.core.calltree2.FrameKey;
import com.zendeno.frontend.views.calltree.hotspot.removal.RemovedNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The nodes a user removed from a call tree, hot spot view or call graph. Two configs with the same
 * nodes are equal.
 */
public class RemoveConfig
{
    private final List<RemovedNode> nodes;

    public RemoveConfig()
    {
        this(Collections.<RemovedNode>emptyList());
    }

    public RemoveConfig(List<RemovedNode> nodes)
    {
        this.nodes = Collections.unmodifiableList(new ArrayList<RemovedNode>(nodes));
    }

    public List<RemovedNode> getNodes()
    {
        return nodes;
    }

    public boolean isEmpty()
    {
        return nodes.isEmpty();
    }

    /**
     * The frames the agent leaves out of the trees it sends.
     */
    public List<FrameKey> getRemovalSettings()
    {
        List<FrameKey> frames = new ArrayList<FrameKey>();
        for (RemovedNode node : nodes)
            frames.add(node.getFrame());
        return frames;
    }

    public boolean equals(Object o)
    {
        return o instanceof RemoveConfig && nodes.equals(((RemoveConfig) o).nodes);
    }

    public int hashCode()
    {
        return nodes.hashCode();
    }
}
