package com.zendeno.config;

import java.util.EventObject;

/**
 * A change of the view configuration, named by the key of the options that changed.
 */
public class ViewEvent extends EventObject {
    private final String key;

    public ViewEvent(Object source, String key) {
        super(source);
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
