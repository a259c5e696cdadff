package com.zendeno.config.views;

import com.zendeno.config.views.options.SortOrder;
import com.zendeno.config.views.options.ViewFilter;

/**
 * The options of the call graph view, saved with the profiling settings under one key.
 */
public class GraphOptions {
    public static final String KEY = "graphOptions";

    private boolean toggleSelected;
    private ViewFilter viewFilter = ViewFilter.MEASURED;
    private SortOrder sortOrder = SortOrder.SELF;
    private boolean thresholdEnabled;
    private float threshold = 0.1f;
    private boolean useMethodArguments;
    private boolean showCompactFilteredFrames;

    public String getKey() {
        return KEY;
    }

    public boolean isToggleSelected() {
        return toggleSelected;
    }

    public void setToggleSelected(boolean toggleSelected) {
        this.toggleSelected = toggleSelected;
    }

    public ViewFilter getViewFilter() {
        return viewFilter;
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }

    public boolean isThresholdEnabled() {
        return thresholdEnabled;
    }

    /** In percent of the root's time: calls below it are left out. */
    public float getThreshold() {
        return threshold;
    }

    public boolean isUseMethodArguments() {
        return useMethodArguments;
    }

    public boolean isShowCompactFilteredFrames() {
        return showCompactFilteredFrames;
    }
}
