/*
 * Uses the same outward walk as FireMapping, but the sideways trace only crosses air. Each air
 * block it passes is added to the result, and the trace ends at the first non-air block or at the
 * first block with air beneath it. The result therefore collects the open cells the fluid could
 * occupy, plus the edge cells where it would fall, with duplicates removed by the HashSet.
 */
package com.evvovan.evvovan_lite_map

import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.state.BlockState

class FluidMapping {
    companion object {
        private val flowDirection = listOf(Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST)

        fun predictAllFlowingBlock(level: Level, start: BlockPos, pAmount: Int): List<BlockPos> {
            val allFlowingPos = HashSet<BlockPos>()
            var cPos = start.relative(Direction.DOWN)
            var cState = level.getBlockState(cPos)
            // Air directly below means the fluid falls straight down, so that one position is
            // returned.
            if (cState.isAir) {
                allFlowingPos.add(cPos)
                return allFlowingPos.toList()
            }

            for (direction in flowDirection) {
                var amount = pAmount
                cPos = start
                --amount
                while (amount > 0) {
                    cPos = cPos.relative(direction)
                    val destinations = flowDirection.filter { it != direction && it != direction.opposite }
                    destinations.forEach { traceDirection ->
                        traceOneDirection(level, cPos, amount, traceDirection, allFlowingPos)
                    }
                    amount--
                }
            }
            return allFlowingPos.toList()
        }

        private fun traceOneDirection(level: Level, start: BlockPos, amount: Int, direction: Direction, result: HashSet<BlockPos>): Int{
            var cPos = start
            var cState: BlockState? = null
            var curAmount = amount
            while (curAmount > 0) {
                cState = level.getBlockState(cPos.relative(Direction.DOWN))
                if (cState.isAir) {
                    // This edge position has air beneath it, so it is recorded and the trace
                    // stops; cells beyond an edge are never examined.
                    result.add(cPos)
                    return 8
                } else {
                    cState = level.getBlockState(cPos)
                    if (cState.isAir) {
                        result.add(cPos)
                        // Each air cell costs one unit. Starting from amount 2, the trace can
                        // record at most two air cells before it ends.
                        curAmount -= 1
                    } else {
                        // Any non-air block ends the trace, so cells behind it are not reached.
                        return curAmount
                    }
                    cPos = cPos.relative(direction)
                }
            }
            return curAmount
        }
    }
}
