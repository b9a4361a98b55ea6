/*
 * Estimates how many ticks fluid took to reach a position by walking backwards toward its source.
 * From startPos, each step inspects fourteen nearby positions, picks the same-type fluid with the
 * greatest own height as the next position, and adds that fluid's tick delay. The walk ends when a
 * source neighbour is found. A null result means the walk ran out of unvisited same-type
 * neighbours.
 */
package com.evvovan.evvovan_lite_map

import net.minecraft.core.BlockPos
import net.minecraft.world.level.Level
import net.minecraft.world.level.material.FluidState

class FluidTracker(private val level: Level, private val fluidState: FluidState) {

    // 计算从流体源头扩散到指定位置的延迟
    fun calculateTickDelayFromSource(startPos: BlockPos): Int? {
        var currentPos = startPos
        var currentFluidState = level.getFluidState(currentPos)
        var totalDelay = 0
        val checkedPositions = mutableSetOf<BlockPos>()

        // 检查是否已经是源块
        if (currentFluidState.isSource) {
            return totalDelay
        }

        // 沿流体逐步查找源头
        while (true) {
            checkedPositions.add(currentPos)
            var nextPos: BlockPos? = null
            // Starting below any real height means the first matching neighbour is always taken.
            // On a tie, the neighbour that comes earlier in the list is kept.
            var maxHeight = -1f

            for (neighbor in getNeighborPositions(currentPos)) {
                // Skipping visited positions stops the walk from looping, since each iteration
                // moves to a position not seen before.
                if (checkedPositions.contains(neighbor)) continue

                currentFluidState = level.getFluidState(neighbor)
                // Neighbours are compared with the type of the fluidState given to the
                // constructor, not with the fluid at startPos.
                if (currentFluidState.type.isSame(fluidState.type)) {
                    val currentHeight = currentFluidState.ownHeight
                    if (currentFluidState.isSource) {
                        // 找到源块，返回延迟总和
                        return totalDelay + currentFluidState.type.getTickDelay(level)
                    }
                    if (currentHeight > maxHeight) {
                        maxHeight = currentHeight
                        nextPos = neighbor
                    }
                }
            }

            if (nextPos == null) {
                // 没有找到更高的流体状态，可能到达终点或发生错误
                return null
            }

            totalDelay += level.getFluidState(nextPos).type.getTickDelay(level)
            currentPos = nextPos
            currentFluidState = level.getFluidState(currentPos)
        }
    }

    // 获取指定位置周围的邻居位置
    private fun getNeighborPositions(pos: BlockPos): List<BlockPos> =
        listOf(
            pos.above(),
            pos.below(),
            pos.north(),
            pos.south(),
            pos.east(),
            pos.west(),
            pos.north().above(),
            pos.south().above(),
            pos.east().above(),
            pos.west().above(),
            pos.north().below(),
            pos.south().below(),
            pos.east().below(),
            pos.west().below()
        )
}
