package com.evvovan.evvovan_lite_map

import java.awt.Rectangle
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

import net.minecraft.world.level.block.Block

class TileTimer {

    companion object {
        private val executor: ScheduledExecutorService by lazy {
            Executors.newSingleThreadScheduledExecutor()
        }

        private var service : ScheduledFuture<*>? = null
        private val list = ConcurrentHashMap<String, TaskDelayed>()


        fun buildKeyBy(tileId: Rectangle, block: Block): String {
            return CommonTools.rectangleToStringResLocPath(tileId) + "_" + block.name
        }

        @Synchronized
        fun schedule(data : TaskDelayed) {
            var isOldFixedRateTickKept = false
            if (data is TaskAtFixedRateUntilReachTaskDelayed) {
                if(!data.resetOldFixedRateTick) {
                    list[data.key]?.let { d ->
                        if(d is TaskAtFixedRateUntilReachTaskDelayed) {
                            data.lastTickForFixedRate = d.lastTickForFixedRate
                            isOldFixedRateTickKept = true
                        }
                    }
                }
            }

            list.remove(data.key)
            data.also {
                it.startTickForDelay = RealtimeMap.MINIMAP_TICK.get()
                if(it is TaskAtFixedRateUntilReachTaskDelayed && !isOldFixedRateTickKept) {
                    it.lastTickForFixedRate = RealtimeMap.MINIMAP_TICK.get()
                }
            }.let { d ->
                list[d.key] = d
            }

            if(service == null) {
                val tTask = object : Runnable {
                    // runs apart from schedule, so that no task is scheduled between its check and its removal
                    override fun run() = synchronized(this@Companion) {
                        val currentTick = RealtimeMap.MINIMAP_TICK.get()
                        val rmKeys = mutableListOf<String>()

                        list.keys.forEach { k ->
                            list[k]?.let { d ->
                                if (currentTick - d.startTickForDelay > d.tickDelay) {
                                    if (d.onTriggerCallback()) {
                                        rmKeys.add(k)
                                    }
                                } else if (d is TaskAtFixedRateUntilReachTaskDelayed && currentTick - d.lastTickForFixedRate > d.tickRate) {
                                    d.lastTickForFixedRate = currentTick
                                    d.onFixedRateCallback()
                                }
                            }
                        }

                        rmKeys.forEach { k -> list.remove(k) }

                        // Stop the timer once no task is left
                        if(list.isEmpty()) {
                            service?.cancel(true)
                            service = null
                        }
                    }
                }
                service = executor.scheduleWithFixedDelay(tTask, 0, 500, TimeUnit.MILLISECONDS);
            }
        }

        fun forEachScheduledTask(predicate: (TaskDelayed) -> Unit) {
            list.values.forEach(predicate)
        }

        fun getRunningTaskDelayed(key : String): TaskDelayed? {
            return list[key]
        }

        fun getAllRunningTileId(): ConcurrentHashMap.KeySetView<String, TaskDelayed> {
            return list.keys as ConcurrentHashMap.KeySetView<String, TaskDelayed>
        }

        fun isOnRunning(key : String): Boolean {
            return list.containsKey(key)
        }

        fun isOnRunning(tileId: Rectangle): Boolean {
            return list.keys.any { key ->
                Regex("^" + CommonTools.rectangleToStringResLocPath(tileId)).containsMatchIn(key)
            }
        }
    }



    /**
     * Task triggered once its tick delay has passed since scheduling.
     */
    abstract class TaskDelayed {
        abstract val key: String
        var startTickForDelay: Long = 0
        abstract var tickDelay : Int
        abstract fun onTriggerCallback() : Boolean
    }

    abstract class TaskAtFixedRateUntilReachTaskDelayed : TaskDelayed() {
        var resetOldFixedRateTick = false
        var lastTickForFixedRate: Long = 0;

        abstract var tickRate: Int
        abstract fun onFixedRateCallback()
    }
}
