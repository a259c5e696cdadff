package com.zendeno.core.calltree2;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a merged tree, built from nodes of a source call tree. Its totals come from the source
 * nodes it is linked to; the self figures hold what merging adds beside them, and the extra sources
 * are the calls folded into it.
 */
public class MethodNode2 extends CallNode
{
    private CallNode source;

    private final List<CallNode> sources = new ArrayList<CallNode>();

    private int weight;

    private long selfValue;

    private int selfCount;

    public MethodNode2(Long key, short lineNumber)
    {
        super(key, lineNumber);
    }

    public CallNode createNode(Long key, short lineNumber)
    {
        return new MethodNode2(key, lineNumber);
    }

    public MethodNode2 getParent()
    {
        return (MethodNode2) super.getParent();
    }

    public void setSource(CallNode source)
    {
        this.source = source;
    }

    public void addSource(CallNode source)
    {
        sources.add(source);
    }

    /**
     * Counts the link, and takes on the totals of the node's own source. A call folded in from
     * elsewhere is linked without its totals.
     */
    public void link(CallNode node)
    {
        weight++;
        if (node == source)
        {
            accumulate(node);
        }
    }

    /**
     * The number of source nodes linked to this node.
     */
    public int getWeight()
    {
        return weight;
    }

    public void addSelfValue(long value)
    {
        selfValue += value;
    }

    public void addSelfCount(int count)
    {
        selfCount += count;
    }

    public void addHitCount(int count)
    {
        addCount(count);
    }

    /**
     * The value of a recursive call that was folded back at this node counts as its self value.
     */
    public void addLinkedValue(long value)
    {
        selfValue += value;
    }

    public long getSelfValue()
    {
        return selfValue;
    }

    public int getSelfCount()
    {
        return selfCount;
    }

    /**
     * Copies the links, not the totals.
     */
    public void copyFrom(MethodNode2 other)
    {
        source = other.source;
        sources.clear();
        sources.addAll(other.sources);
        weight = other.weight;
    }
}
