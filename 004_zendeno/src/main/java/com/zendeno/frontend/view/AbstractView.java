package com.zendeno.frontend.view;

import com.zendeno.frontend.FrontendController;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * A view of the window's tabs, which the view manager refreshes, clears and tells about the end
 * of the session.
 */
public abstract class AbstractView extends JPanel {
    protected final FrontendController frame;

    protected AbstractView(FrontendController frame) {
        super(new BorderLayout());
        this.frame = frame;
    }

    /**
     * @return the title of the view's tab
     */
    public abstract String getTitle();

    /**
     * @return the component that shows the view's data
     */
    public javax.swing.JComponent getPanel() {
        return this;
    }

    public void refresh() {
    }

    /**
     * Drops the data of the last session.
     */
    public void clear() {
    }

    public void disconnected() {
        refresh();
    }
}
