/*
 * Scans a tile's temporary block positions for fire on a timer and queues the fire and air
 * positions as unloaded so the tile is redrawn. Once no fire is found, it lengthens the wait. The
 * timer's trigger callback does the scan under the minimap render lock, and the fixed-rate
 * callback does nothing.
 */
package com.evvovan.evvovan_lite_map

import net.minecraft.world.level.Level
import net.minecraft.world.level.block.BaseFireBlock
import net.minecraft.world.level.block.Blocks

class FireTileTimerTask(val tileData: RenderMapTile.Data, tileTimerKey: String, private val level: Level) :
    TileTimer.TaskAtFixedRateUntilReachTaskDelayed() {
    /**
     * One tick is used both as the fixed rate and as the starting delay, so the first check comes
     * right away.
     */
    val stopDelay = 1

    override val key: String = tileTimerKey

    override var tickRate: Int = stopDelay
    override var tickDelay: Int = stopDelay

    override fun onTriggerCallback(): Boolean {
        return triggerDrawMap()
    }

    override fun onFixedRateCallback() {
    }

    fun triggerDrawMap(): Boolean {
        // If another caller holds the lock, this returns false without scanning, which is the same
        // result as finding fire.
        if (!RealtimeMap.MINIMAP_RENDER_LOCK.tryLock()) return false
        var isFireEmpty = true
        // split chunks on border
        // add unloaded coord2d
        tileData.getUnloadedBlockPos { tUnloadedBlockPos ->
            tileData.getTempBlockPos { pTempBlockPos ->
                pTempBlockPos.forEach { tempPos ->
                    level.getBlockState(tempPos).let { tempState ->
                        // if found fire
                        if (tempState.block == Blocks.FIRE || tempState.block is BaseFireBlock) {
                            // Fire keeps the tile marked as burning. Fire and air positions are
                            // both queued for redraw, and any other block is skipped.
                            isFireEmpty = false
                            tUnloadedBlockPos.add(Coord2D(tempPos))
                        } else if (tempState.isAir) {
                            // if air
                            tUnloadedBlockPos.add(Coord2D(tempPos))
                        } // else ignore
                    }
                }
                // Asks for only the queued unloaded positions to be redrawn, not the whole tile.
                tileData.isRequestedForUpdate = RenderMapTile.RequestUpdate.UNLOADED_BLOCKPOS_ONLY
            }
        }
        RealtimeMap.MINIMAP_RENDER_LOCK.unlock()
        // not found any fire
        if (isFireEmpty) {
            // With no fire found, the delay restarts from the current minimap tick as 30 instead
            // of 1, and the method returns true.
            startTickForDelay = RealtimeMap.MINIMAP_TICK.get()
            tickDelay = 30
        }
        return isFireEmpty
    }
}
