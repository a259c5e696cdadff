package com.zendeno.frontend.common;

import com.ejt.framework.gui.ApplicationFrame;

/**
 * The window that owns the frontend's dialogs.
 */
public interface JvmInstallProbe {
    ApplicationFrame getWindow();
}
