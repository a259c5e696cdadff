package com.zendeno.frontend.data.sources;

import com.zendeno.frontend.FrontendController;

/**
 * The data of a view as the window's controller holds it.
 */
public class DefaultDataSource implements DataSource {
    private final FrontendController controller;

    public DefaultDataSource(FrontendController controller) {
        this.controller = controller;
    }

    @Override
    public FrontendController getController() {
        return controller;
    }
}
