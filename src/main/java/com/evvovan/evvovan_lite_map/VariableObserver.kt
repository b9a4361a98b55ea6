package com.evvovan.evvovan_lite_map

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class VariableObserver () {

    companion object {

        private val executor by lazy { Executors.newSingleThreadScheduledExecutor() }
        private var lastScheduled: ScheduledFuture<*>? = null
        internal val list = HashMap<String, Listener>()

        fun register(key: String, listener: Listener) {

            synchronized(list) {
                val before = list.get(key)
                before?.onExpired()
                list.put(key, listener)
            }

            if (lastScheduled?.isDone == false) {
                return;
            }

            lastScheduled = executor.scheduleWithFixedDelay(Runnable {

                val ls = synchronized(list) {
                    list.toMap()
                }

                val rmList = ArrayList<String>()
                for (k in ls.keys) {
                    val d = ls.get(k) ?: continue
                    if (d.expiredCondition()) {
                        d.onExpired()
                        rmList.add(k)
                    } else {
                        if (d.consumeCondition()) {
                            d.onConsume()
                        }
                    }

                }

                synchronized(list) {
                    for (k in rmList) {
                        list.remove(k, ls.getValue(k))
                    }
                }
            },0, 500, TimeUnit.MILLISECONDS)

        }

        fun setExpired(key: String) {
            synchronized(list) {
                list.get(key)?.onExpired()
                list.remove(key)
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
