package com.zendeno.frontend.views.memory.alloc;

import com.zendeno.frontend.ui.view.format.ColumnFormatter;

/**
 * The value column of an allocation call tree.
 */
public class AllocationColumns {
    /**
     * Writes sizes in bytes, kB or MB.
     */
    public static final ColumnFormatter FORMATTER = value -> value >= 10 * 1024 * 1024 ? value / (1024 * 1024) + " MB"
            : value >= 10 * 1024 ? value / 1024 + " kB" : value + " bytes";
}
