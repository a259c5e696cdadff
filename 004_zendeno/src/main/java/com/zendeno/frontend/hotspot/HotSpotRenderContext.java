package com.zendeno.frontend.hotspot;

/**
 * What the path list renderer reads: the hot spot context and whether the list is highlighted.
 */
public interface HotSpotRenderContext
{
    HotSpotContext getContext();

    boolean isHighlighted();
}
