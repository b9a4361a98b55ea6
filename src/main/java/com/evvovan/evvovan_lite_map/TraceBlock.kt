/*
 * Holds a mutable block position paired with its block state.
 */
package com.evvovan.evvovan_lite_map

import net.minecraft.core.BlockPos
import net.minecraft.world.level.block.state.BlockState

class TraceBlock(var pos: BlockPos, var state: BlockState)
