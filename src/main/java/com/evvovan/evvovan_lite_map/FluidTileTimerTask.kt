/*
 * After a fluid block event, redraws a tile's temporary block positions under the minimap render
 * lock. This happens at every fixed-rate tick and again on trigger.
 */
package com.evvovan.evvovan_lite_map

import net.neoforged.neoforge.event.level.BlockEvent

class FluidTileTimerTask(val tileData: RenderMapTile.Data, event: BlockEvent, tileTimerKey: String) :
    TileTimer.TaskAtFixedRateUntilReachTaskDelayed() {
    val baseDelay = event.state.fluidState.type.getTickDelay(event.level)

    /**
     * The stop delay is 100 times the fluid's own tick delay in the event's level. For example, a
     * base of 5 gives 500 ticks, while the rate stays at 1.
     */
    val stopDelay = baseDelay * 100

    override val key: String = tileTimerKey

    override var tickRate: Int = 1
    override var tickDelay: Int = stopDelay

    override fun onTriggerCallback(): Boolean {
        return triggerDrawMap()
    }

    override fun onFixedRateCallback() {
        triggerDrawMap()
    }

    fun triggerDrawMap(): Boolean {
        // Returns false without queuing if the render lock is busy. Otherwise the result is always
        // true, because fluid never ends the task early.
        if (!RealtimeMap.MINIMAP_RENDER_LOCK.tryLock()) return false
        // split chunks on border
        // add unloaded coord2d
        tileData.getUnloadedBlockPos { tUnloadedBlockPos ->
            tileData.getTempBlockPos { pTempBlockPos ->
                pTempBlockPos
                    .filter {
                        // Only positions whose x and z fall inside this tile's block range are
                        // queued.
                        tileData.rangeBlockPosCoordinates.contains(it.x, it.z)
                    }.let {
                        tUnloadedBlockPos.addAll(it.map { p ->
                            Coord2D(p)
                        })
                    }
                tileData.isRequestedForUpdate = RenderMapTile.RequestUpdate.UNLOADED_BLOCKPOS_ONLY
            }
        }
        RealtimeMap.MINIMAP_RENDER_LOCK.unlock()
        return true
    }
}
