/*
 * Tile renderer that delegates each column's block lookup to TraceOutDoor; TRACE_MODE identifies
 * this mode by the id "outdoor".
 */
package com.evvovan.evvovan_lite_map

import net.minecraft.world.level.chunk.ChunkAccess

class RenderMapTileOutDoor : RenderMapTile() {

    override fun traceBlock(chunk: ChunkAccess, x: Int, z: Int): TraceBlock {
        return TraceOutDoor(chunk, x, z).getBlockState()
    }

    companion object {
        val TRACE_MODE: TraceMode = object : TraceMode {
            override val id: String = "outdoor"
        }
    }
}
