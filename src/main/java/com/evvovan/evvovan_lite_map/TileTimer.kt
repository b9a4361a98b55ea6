/*
 * Runs delayed tile tasks on one background thread that polls every 500 ms, comparing the shared
 * minimap tick counter with each task's start tick. Tasks live in a concurrent map keyed by a
 * tile-and-block string, so scheduling a key again replaces the earlier task and restarts its
 * delay. The first schedule starts the poller, which cancels itself once the map is empty.
 * Schedule and the poll both lock the companion, so they do not interleave. Fixed-rate tasks also
 * get a periodic callback until their delay is reached.
 */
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
        private val tasks = ConcurrentHashMap<String, TaskDelayed>()


        /**
         * The key begins with the tile's path string, which the rectangle overload of isOnRunning
         * matches as a prefix.
         */
        fun buildKeyBy(tileId: Rectangle, block: Block): String {
            return CommonTools.rectangleToStringResLocPath(tileId) + "_" + block.name
        }

        @Synchronized
        fun schedule(task : TaskDelayed) {
            var isOldFixedRateTickKept = false
            // Unless a reset is requested, a fixed-rate task replacing another fixed-rate task
            // under the same key inherits its last rate tick, so rescheduling does not restart the
            // rate period.
            if (task is TaskAtFixedRateUntilReachTaskDelayed) {
                if(!task.resetOldFixedRateTick) {
                    tasks[task.key]?.let { oldTask ->
                        if(oldTask is TaskAtFixedRateUntilReachTaskDelayed) {
                            task.lastTickForFixedRate = oldTask.lastTickForFixedRate
                            isOldFixedRateTickKept = true
                        }
                    }
                }
            }

            tasks.remove(task.key)
            task.also {
                // The delay always restarts at the current minimap tick, even when the rate tick
                // was inherited.
                it.startTickForDelay = RealtimeMap.MINIMAP_TICK.get()
                if(it is TaskAtFixedRateUntilReachTaskDelayed && !isOldFixedRateTickKept) {
                    it.lastTickForFixedRate = RealtimeMap.MINIMAP_TICK.get()
                }
            }.let { d ->
                tasks[d.key] = d
            }

            // Under the companion lock, service is null only before the first task or after the
            // poller stopped itself, so at most one poll loop is active.
            if(service == null) {
                val tickTask = object : Runnable {
                    // runs apart from schedule, so that no task is scheduled between its check and its removal
                    override fun run() = synchronized(this@Companion) {
                        val currentTick = RealtimeMap.MINIMAP_TICK.get()
                        val rmKeys = mutableListOf<String>()

                        tasks.keys.forEach { k ->
                            tasks[k]?.let { d ->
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

                        rmKeys.forEach { k -> tasks.remove(k) }

                        // Stop the timer once no task is left
                        if(tasks.isEmpty()) {
                            service?.cancel(true)
                            service = null
                        }
                    }
                }
                service = executor.scheduleWithFixedDelay(tickTask, 0, 500, TimeUnit.MILLISECONDS)
            }
        }

        fun forEachScheduledTask(action: (TaskDelayed) -> Unit) {
            tasks.values.forEach(action)
        }

        fun getRunningTaskDelayed(key : String): TaskDelayed? {
            return tasks[key]
        }

        fun getAllRunningTileId(): ConcurrentHashMap.KeySetView<String, TaskDelayed> {
            return tasks.keys
        }

        fun isOnRunning(key : String): Boolean {
            return tasks.containsKey(key)
        }

        fun isOnRunning(tileId: Rectangle): Boolean {
            return tasks.keys.any { key ->
                Regex("^" + CommonTools.rectangleToStringResLocPath(tileId)).containsMatchIn(key)
            }
        }
    }



    /**
     * Task triggered once its tick delay has passed since scheduling.
     */
    abstract class TaskDelayed {
        abstract val key: String
        /**
         * Overwritten by schedule before the task is stored.
         */
        var startTickForDelay: Long = 0
        abstract var tickDelay : Int
        abstract fun onTriggerCallback() : Boolean
    }

    abstract class TaskAtFixedRateUntilReachTaskDelayed : TaskDelayed() {
        var resetOldFixedRateTick = false
        var lastTickForFixedRate: Long = 0

        abstract var tickRate: Int
        abstract fun onFixedRateCallback()
    }
}
