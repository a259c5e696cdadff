package com.zendeno.frontend.view.layout;

import com.zendeno.frontend.FrontendController;
import com.zendeno.frontend.view.OverviewView;

/**
 * Arranges the window's views for a session's layout; the default layout starts on the
 * overview.
 */
public class LayoutApplier {
    private LayoutApplier() {
    }

    public static void apply(String layout, FrontendController frame) {
        frame.getViewManager().select(OverviewView.class);
    }
}
