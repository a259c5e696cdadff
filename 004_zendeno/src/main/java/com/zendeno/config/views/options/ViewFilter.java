package com.zendeno.config.views.options;

/**
 * Which nodes a call graph shows: only measured ones or all of them.
 */
public enum ViewFilter {
    MEASURED, ALL
}
