/*
 * A ReentrantLock that stores itself in a shared registry under its id, replacing any earlier
 * entry with that id. It keeps an isLocked flag that showAllState logs.
 */
package com.evvovan.evvovan_lite_map

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock

class XMutex(val id: String): ReentrantLock() {

    var isLocked = AtomicBoolean(false)

    init {
        registry[id] = this
    }

    override fun lock() {
        super.lock()
        isLocked.set(true)
    }

    override fun unlock() {
        // The flag stays true while this thread still holds nested locks after this release.
        isLocked.set(holdCount > 1)
        super.unlock()
    }

    companion object {
        val registry = ConcurrentHashMap<String, XMutex>()

        fun showAllState() {
            for (e in registry.entries) {
                RealtimeMap.LOGGER.info("id: ${e.key} | isLocked: ${e.value.isLocked}")
            }
        }
    }

}
