package com.zendeno.frontend.hotspot;

import com.zendeno.core.calltree2.FrameKey;

import java.util.List;

/**
 * Gets and sets the selected node keys and the removal configuration of a hot spot view.
 */
public interface HotSpotSelection
{
    void setNodes(List<FrameKey> nodes);

    List<FrameKey> getNodes();

    void setRemoveConfig(RemoveConfig removeConfig);

    RemoveConfig getRemoveConfig();
}
