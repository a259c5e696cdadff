package com.zendeno.frontend.ui.view;

/**
 * What the nodes of a view are shown with; a view context carries it on to its copies.
 */
public class NodeContext {
}
