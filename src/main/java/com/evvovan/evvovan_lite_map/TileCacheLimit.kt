/*
 * Caches tile data by rectangle in a synchronized least-recently-used map; the size limit is
 * enforced only when collect runs.
 */
package com.evvovan.evvovan_lite_map

import java.awt.Rectangle
import java.util.Collections
import java.util.LinkedHashMap

class TileCacheLimit<T>(private val limit: Int) {
    /**
     * Access order makes get, contains and set move a key to the end, so collect evicts from the
     * least recently used end.
     */
    private val map = Collections.synchronizedMap(LinkedHashMap<Rectangle, T>(16, 0.75f, true))

    operator fun set(tileId: Rectangle, cacheData: T) {
        map[tileId] = cacheData
    }

    operator fun contains(tileId: Rectangle): Boolean {
        return map[tileId] != null
    }

    operator fun get(tileId: Rectangle): T? {
        return map[tileId]
    }

    fun collect() {
        synchronized(map) {
            while (map.size > limit) {
                map.remove(map.keys.first())
            }
        }
    }

    fun remove(tileId: Rectangle): Boolean {
        return map.keys.remove(tileId)
    }

    fun clear() {
        map.clear()
    }
}
