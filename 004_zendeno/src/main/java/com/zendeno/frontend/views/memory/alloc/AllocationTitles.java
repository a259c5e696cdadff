package com.zendeno.frontend.views.memory.alloc;

import com.zendeno.core.analysis.filter.LivenessFilter;
import com.zendeno.frontend.FrontendController;

/**
 * The titles of allocation views.
 */
public class AllocationTitles {
    /**
     * @param withMode whether the garbage collector mode is named
     * @param controller the window; a snapshot's title says so
     */
    public static String format(LivenessFilter gcMode, String allocationClass, boolean withMode, FrontendController controller) {
        StringBuilder title = new StringBuilder("Allocations of ").append(allocationClass);
        if (withMode) {
            title.append(" (").append(gcMode.getMode()).append(')');
        }
        if (controller.getSessionController().isSnapshotMode()) {
            title.append(" in snapshot");
        }
        return title.toString();
    }
}
