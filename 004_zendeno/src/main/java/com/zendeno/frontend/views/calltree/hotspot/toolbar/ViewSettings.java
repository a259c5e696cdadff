package com.zendeno.frontend.views.calltree.hotspot.toolbar;

/**
 * Settings of the view that hosts hot spots.
 */
public class ViewSettings
{
}
