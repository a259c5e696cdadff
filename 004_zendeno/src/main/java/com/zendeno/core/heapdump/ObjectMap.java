/*
 * Wraps a mutable hash map from arbitrary keys to object sets; callers fill it through the
 * returned map itself.
 */
package com.zendeno.core.heapdump;

import java.util.HashMap;
import java.util.Map;

public class ObjectMap {

    private Map<Object, ObjectSet> entries = new HashMap<Object, ObjectSet>();

    public Map<Object, ObjectSet> getEntries() {
        return entries;
    }
}
