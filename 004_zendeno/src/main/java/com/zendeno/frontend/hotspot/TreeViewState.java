package com.zendeno.frontend.hotspot;

/**
 * State of a tree view: active while a hot spot selection narrows the tree.
 */
public class TreeViewState
{
    private boolean active;

    public void setActive(boolean active)
    {
        this.active = active;
    }
}
