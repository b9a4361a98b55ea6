/*
 * Simulates fluid spreading from a start position as a breadth-first search over air blocks.
 * toVisit holds position and remaining-amount pairs in arrival order. Each air position is marked
 * visited and then either sends fluid down, when the block below is also air, or spreads to its
 * four horizontal neighbours with one less amount. The returned set is every air block reached.
 */
package com.evvovan.evvovan_lite_map

import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.state.BlockState

class FluidPredictor {

    data class Param(
        val amount: Int,
        val maxFlowDistance: Int = 8
    )

    companion object {

        /**
         * 模拟流体扩散过程。
         * @param level 世界对象，用于获取方块状态。
         * @param startPos 开始扩散的起点位置
         * @param param 流体扩散的基本参数
         * @return 所有影响到的位置集合
         */
        fun simulateFluidFlow(level: Level, startPos: BlockPos, param: Param): Set<BlockPos> {
            val visited = mutableSetOf<BlockPos>()
            val toVisit = mutableListOf<Pair<BlockPos, Int>>()

            toVisit.add(startPos to param.amount)

            while (toVisit.isNotEmpty()) {
                // removeAt(0) takes the oldest entry, so positions are expanded in breadth-first
                // order.
                val (currentPos, currentAmount) = toVisit.removeAt(0)

                // A position may be queued several times. Once it is visited, later copies are
                // skipped even if they carry a larger amount.
                if (visited.contains(currentPos) || currentAmount <= 0) {
                    continue
                }

                val blockState = level.getBlockState(currentPos)

                if (canFillWithFluid(blockState)) {
                    visited.add(currentPos)
                    val belowPos = currentPos.below()
                    val belowState = level.getBlockState(belowPos)

                    if (canFillWithFluid(belowState)) {
                        toVisit.add(belowPos to param.maxFlowDistance)
                    } else {
                        for (direction in Direction.Plane.HORIZONTAL) {
                            val neighborPos = currentPos.relative(direction)
                            if (!visited.contains(neighborPos)) {
                                // Example: with amount 3, the start spreads with 2, its neighbours
                                // spread with 1, and entries with 0 are dropped. A cell with air
                                // below instead drops, and the cell below continues with
                                // maxFlowDistance, which defaults to 8.
                                toVisit.add(neighborPos to (currentAmount - 1))
                            }
                        }
                    }
                }
            }

            return visited
        }

        /**
         * 检查给定方块是否可以被流体填充。
         * @param blockState 方块状态
         * @return 如果可以填充返回true，否则返回false
         */
        fun canFillWithFluid(blockState: BlockState): Boolean {
            // Only air counts as fillable, so any other block, including one holding fluid, acts
            // as a barrier.
            return blockState.isAir // 这里可以添加自定义逻辑来判断是否可以填充流体
        }
    }
}
