/*
 * Keeps keyed listeners and polls them on one background thread every 500 ms. Each pass copies the
 * map under its lock. It expires listeners whose expiredCondition holds, and otherwise calls
 * onConsume when consumeCondition holds. It then deletes the expired ones.
 */
package com.evvovan.evvovan_lite_map

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class VariableObserver {

    companion object {

        private val executor by lazy { Executors.newSingleThreadScheduledExecutor() }
        private var lastScheduled: ScheduledFuture<*>? = null
        internal val listeners = HashMap<String, Listener>()

        fun register(key: String, listener: Listener) {

            synchronized(listeners) {
                // Registering under an existing key expires the old listener first, so each key
                // keeps one listener.
                listeners[key]?.onExpired()
                listeners[key] = listener
            }

            // A new polling task is scheduled only when none exists or the previous one has ended.
            // An exception thrown by a pass stops a fixed-delay schedule.
            if (lastScheduled?.isDone == false) {
                return
            }

            lastScheduled = executor.scheduleWithFixedDelay(Runnable {

                val snapshot = synchronized(listeners) {
                    listeners.toMap()
                }

                val rmList = ArrayList<String>()
                for (k in snapshot.keys) {
                    val listener = snapshot[k] ?: continue
                    if (listener.expiredCondition()) {
                        listener.onExpired()
                        rmList.add(k)
                    } else {
                        if (listener.consumeCondition()) {
                            listener.onConsume()
                        }
                    }

                }

                synchronized(listeners) {
                    for (k in rmList) {
                        // The two-argument remove deletes an entry only if it still maps to the
                        // listener that expired. A listener registered under the same key during
                        // the pass is kept.
                        listeners.remove(k, snapshot.getValue(k))
                    }
                }
            },0, 500, TimeUnit.MILLISECONDS)

        }

        fun setExpired(key: String) {
            synchronized(listeners) {
                listeners[key]?.onExpired()
                listeners.remove(key)
            }
        }
    }

    interface Listener {
        fun expiredCondition(): Boolean
        fun onExpired()
        fun consumeCondition(): Boolean
        fun onConsume()
    }

}
