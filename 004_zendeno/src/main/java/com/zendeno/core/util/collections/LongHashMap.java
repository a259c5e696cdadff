/*
 * Trove's hash map from long keys to objects, typed as LongMap.
 */
package com.zendeno.core.util.collections;

import gnu.trove.map.hash.TLongObjectHashMap;

public class LongHashMap<V> extends TLongObjectHashMap<V> implements LongMap<V> {
}
