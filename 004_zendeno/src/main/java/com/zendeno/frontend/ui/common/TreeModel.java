package com.zendeno.frontend.ui.common;

/**
 * The tree that a view shows, with nodes of type T.
 */
public interface TreeModel<T> {
}
