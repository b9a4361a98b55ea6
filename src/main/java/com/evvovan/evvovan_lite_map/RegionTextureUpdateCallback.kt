/*
 * Copies each tile texture in a batch into its region's texture at the tile's block offset. It
 * then records those tiles as buffered so getRegionRenderParam stops asking for them. It reports
 * whether anything was copied.
 */
package com.evvovan.evvovan_lite_map

class RegionTextureUpdateCallback(
    private val mapScannerBlockPixelSize: Int,
    private val threadWorks: BaseThreadWorks,
) : MiniMapRenderManager.UpdateRegionCallback {

    override fun update(region: MiniMapRenderManager.Region, tiles: MutableCollection<RenderMapTile.Data>): Boolean {
        // Tiles without a texture are ignored. A batch with none leaves the region untouched and
        // returns false.
        val patchData = tiles.filter { it.texture != null }

        if (patchData.isNotEmpty()) {
            val mBufferPixels = region.miniMapBuffer.pixels!!
            val mTilesArea = region.regionId
            val mBufferLastX = mBufferPixels.width - 1
            val mBufferLastY = mBufferPixels.height - 1

            // Each target offset is (tile block x minus region block x) times the pixel size,
            // clamped into the buffer. For example, tile 64, region 0 and size 2 give 128.
            for (tileData in patchData) {
                // patch region
                val targetX = ((tileData.rangeBlockPosCoordinates.x - mTilesArea.x) * mapScannerBlockPixelSize)
                    .coerceIn(0, mBufferLastX)
                val targetY = ((tileData.rangeBlockPosCoordinates.y - mTilesArea.y) * mapScannerBlockPixelSize)
                    .coerceIn(0, mBufferLastY)
                val tileTex = tileData.texture!!

                // The whole tile image is copied from its corner at 0,0.
                TextureTools.copyRect(
                    tileTex,
                    mBufferPixels,
                    0,
                    0,
                    tileTex.width,
                    tileTex.height,
                    targetX,
                    targetY,
                    threadWorks
                )
            }
            // Synchronizes on the same set that the worker tasks in getRegionRenderParam lock
            // while reading it.
            synchronized(region.listBufferedTileId) {
                region.listBufferedTileId.addAll(patchData.map { it.rangeBlockPosCoordinates })
            }
            return true
        } else {
            return false
        }
    }
}
