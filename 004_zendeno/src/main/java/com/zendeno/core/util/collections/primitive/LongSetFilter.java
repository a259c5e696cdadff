package com.zendeno.core.util.collections.primitive;

import gnu.trove.set.hash.TLongHashSet;

/**
 * The set of keys that a filter removes.
 */
public class LongSetFilter extends TLongHashSet implements LongSet {
    public LongSetFilter(Long[] keys) {
        super(keys.length);
        for (Long key : keys) {
            add(key);
        }
    }
}
