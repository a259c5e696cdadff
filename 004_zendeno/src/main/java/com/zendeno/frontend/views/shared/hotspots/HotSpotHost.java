package com.zendeno.frontend.views.shared.hotspots;

import com.zendeno.frontend.hotspot.HotSpotEditor;
import com.zendeno.frontend.hotspot.RemoveConfig;
import com.zendeno.frontend.views.shared.hotspots.parts.HotSpotModel;
import com.zendeno.frontend.views.shared.hotspots.parts.HotSpotOptions;
import com.zendeno.frontend.views.shared.hotspots.parts.HotSpotTree;

/**
 * A view with hot spot handling: its hot spot tree, editor, options and model, each null where the
 * view has none, and the removal configuration of its current data.
 */
public interface HotSpotHost {
    HotSpotTree getHotSpotTree();

    HotSpotEditor getHotSpotEditor();

    HotSpotOptions getHotSpotOptions();

    void refreshHotSpots();

    HotSpotModel getHotSpotModel();

    RemoveConfig getRemoveConfig();
}
