package com.zendeno.core.util.collections;

import gnu.trove.map.TLongObjectMap;

/**
 * A map from primitive long keys, such as class ids, to objects.
 */
public interface LongMap<V> extends TLongObjectMap<V> {
}
