/*
 * Finds the top non-air block in one column of a chunk, searching from the surface heightmap up to
 * 20 blocks above it. getBlockState narrows the range by bisection, scans what is left from the
 * top down, and passes the first hit to recheck, which may move the result up to a higher non-air
 * block.
 */
package com.evvovan.evvovan_lite_map

import net.minecraft.core.BlockPos
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.chunk.ChunkAccess
import net.minecraft.world.level.levelgen.Heightmap

class TraceOutDoor (val chunk: ChunkAccess, val x: Int, val z: Int): Tracer {

    override fun getBlockState(): TraceBlock {

        // Heightmap value minus one. Air at midY moves the top of the range down, and a non-air
        // block moves the bottom up. Example: min 63, max 83 gives mid 73, which is air, so max
        // becomes 73; then mid 68 is air, so max becomes 68; a gap of 5 ends the loop.
        var minYClip = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1
        var maxYClip = Math.min(minYClip + 20, chunk.maxBuildHeight - 1)
        var pos: BlockPos? = null
        var blockState: BlockState? = null

        // ==========================================================
        // 第一阶段：二分查找
        // ==========================================================
        val linearScanThreshold = 8
        while (maxYClip - minYClip > linearScanThreshold) {
            val midY = (maxYClip + minYClip) / 2

            pos = BlockPos(x, midY, z)
            blockState = chunk.getBlockState(pos)
            if (blockState.isAir()) {
                maxYClip = midY
            } else {
                minYClip = midY
            }
        }

        for (y in maxYClip downTo minYClip) {
            pos = BlockPos(x, y, z)
            blockState = chunk.getBlockState(pos)
            if (!blockState.isAir()) {
                return recheck(TraceBlock(pos, blockState))
            }
        }

        // Reached only when every block from maxYClip down to minYClip is air; the bottom of the
        // range is returned without recheck.
        pos = BlockPos(x, minYClip, z)
        blockState = chunk.getBlockState(pos)
        return TraceBlock(pos, blockState)

    }

    private fun recheck(traceBlock: TraceBlock): TraceBlock {
        val checkNonAirBlockLen = 20
        var nonAirBlockCounter = 0
        var lastNonAirBlockPosY: Int? = null
        // Looks at 20 blocks upward from the hit, starting with the hit itself. If all 20 are
        // non-air, the hit is kept. Otherwise the highest non-air block seen is returned. For
        // example, a hit at 63 with 64 and 65 solid and air from 66 up returns 65.
        for (y in (traceBlock.pos.y) until (traceBlock.pos.y + checkNonAirBlockLen) ) {
            val pos = BlockPos(x, y, z)
            val blockState = chunk.getBlockState(pos)
            if (!blockState.isAir) {
                nonAirBlockCounter++
                lastNonAirBlockPosY = y
            }
        }
        if (checkNonAirBlockLen == nonAirBlockCounter) {
            return traceBlock
        } else {
            if (lastNonAirBlockPosY != null) {
                val pos = BlockPos(x, lastNonAirBlockPosY, z)
                val blockState = chunk.getBlockState(pos)
                return TraceBlock(pos, blockState)
            } else {
                return traceBlock
            }
        }
    }



}
