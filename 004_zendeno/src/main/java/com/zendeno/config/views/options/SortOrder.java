package com.zendeno.config.views.options;

/**
 * Which time a call graph's nodes show first: their own or the cumulated time of their calls.
 */
public enum SortOrder {
    SELF, CUMULATED
}
