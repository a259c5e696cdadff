package com.zendeno.core.analysis.filter;

import com.zendeno.core.config.calltree.GroupingMode;

/**
 * The parameters a call tree was requested with, as far as the views that show it need them.
 */
public interface TreeParameters {
    GroupingMode getGroupingMode();
}
