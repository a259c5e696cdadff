/*
 * Lists what a hot spot view has to offer to the panels built on it: view settings, toolbar
 * buttons and actions, the current node selection and removal configuration, the result view, and
 * a way to refresh the display.
 */
package com.zendeno.frontend.hotspot;

import com.zendeno.core.calltree2.FrameKey;
import com.zendeno.frontend.common.view.ResultView;
import com.zendeno.frontend.views.calltree.hotspot.toolbar.ButtonFactory;
import com.zendeno.frontend.views.calltree.hotspot.toolbar.HotSpotActions;
import com.zendeno.frontend.views.calltree.hotspot.toolbar.ToolbarButtons;
import com.zendeno.frontend.views.calltree.hotspot.toolbar.ViewSettings;

import java.util.List;

public interface HotSpotHost
{
    ViewSettings getViewSettings();

    ButtonFactory getButtonFactory();

    HotSpotActions getActions();

    void refreshView();

    ToolbarButtons getToolbar();

    boolean isRemovalShown();

    List<FrameKey> getSelectedNodes();

    ResultView<?> getResultView();

    RemoveConfig getRemoveConfig();
}
