package com.zendeno.frontend.data.sources;

/**
 * Where the window's actions take the data of the active view from; a view without data to give
 * sets none.
 */
public interface DataSource {
    Object getController();
}
