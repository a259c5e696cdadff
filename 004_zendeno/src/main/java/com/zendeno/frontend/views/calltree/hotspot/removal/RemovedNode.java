package com.zendeno.frontend.views.calltree.hotspot.removal;

import com.zendeno.core.calltree2.FrameKey;

import java.util.Objects;

/**
 * A frame removed from the trees, with the method name it is shown under.
 */
public class RemovedNode
{
    private final FrameKey frame;
    private final String name;

    public RemovedNode(FrameKey frame, String name)
    {
        this.frame = frame;
        this.name = name;
    }

    public FrameKey getFrame()
    {
        return frame;
    }

    public String toString()
    {
        return name;
    }

    public boolean equals(Object o)
    {
        return o instanceof RemovedNode && frame.equals(((RemovedNode) o).frame);
    }

    public int hashCode()
    {
        return Objects.hashCode(frame);
    }
}
