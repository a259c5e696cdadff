package com.zendeno.frontend.hotspot;

import com.zendeno.core.config.calltree.GroupingMode;
import com.zendeno.frontend.ViewHost;
import com.zendeno.frontend.common.view.ResultView;
import com.zendeno.frontend.views.calltree.hotspot.toolbar.HotSpotActions;

/**
 * What the hot spot parts read from the view that shows them.
 */
public interface HotSpotContext
{
    ViewHost getViewHost();

    GroupingMode getGroupingMode();

    ResultView<?> getView();

    HotSpotActions getActions();
}
