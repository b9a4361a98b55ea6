package com.evvovan.evvovan_lite_map

import net.minecraft.core.BlockPos

// a block column: x and y (world z)
data class Coord2D(val x: Int, val y: Int) {
    constructor(pos: BlockPos) : this(pos.x, pos.z)
}
