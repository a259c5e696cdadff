package com.zendeno.core.util.collections.primitive;

/**
 * A set of primitive longs.
 */
public interface LongSet {
    boolean contains(long value);
}
