package com.zendeno.frontend.ui.common;

import com.ejt.framework.gui.ApplicationFrame;

/**
 * What holds a view: the window it is shown in, and the window's controller.
 */
public interface ViewParent {
    Object getController();

    ApplicationFrame getFrame();
}
