package com.zendeno.core.model;

import java.io.Serializable;

/**
 * The class name prefixes that the views show; the default filter shows every class.
 */
public class ViewFilter implements Serializable {
    public static final ViewFilter DEFAULT = new ViewFilter(new String[0]);

    private final String[] prefixes;

    public ViewFilter(String[] prefixes) {
        this.prefixes = prefixes;
    }

    public boolean accepts(String className) {
        if (prefixes.length == 0) {
            return true;
        }
        for (String prefix : prefixes) {
            if (className.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
