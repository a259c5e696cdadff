package com.zendeno.frontend.views.memory.sections;

/**
 * The sections that a memory view is split into.
 */
public class ViewSections {
}
