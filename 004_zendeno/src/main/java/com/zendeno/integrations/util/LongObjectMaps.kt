/*
 * Gives Trove long-keyed maps a getOrPut: when get returns null, defaultValue runs once, and its
 * result is stored and returned.
 */
package com.zendeno.integrations.util

import gnu.trove.map.TLongObjectMap

@Suppress("NOTHING_TO_INLINE")
internal inline fun <V> TLongObjectMap<V>.getOrPut(key: Long, defaultValue: () -> V): V {
    val value = get(key)
    if (value == null) {
        val answer = defaultValue()
        put(key, answer)
        return answer
    } else {
        return value
    }
}
