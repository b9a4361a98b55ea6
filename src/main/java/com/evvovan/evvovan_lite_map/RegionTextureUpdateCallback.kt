package com.evvovan.evvovan_lite_map

class RegionTextureUpdateCallback(
    private val mapScannerBlockPixelSize: Int,
    private val threadWorks: BaseThreadWorks,
) : MiniMapRenderManager.UpdateRegionCallback {

    override fun update(region: MiniMapRenderManager.Region, listTileId: MutableCollection<RenderMapTile.Data>): Boolean {
        val patchData = listTileId.filter { it.texture != null }

        if (patchData.isNotEmpty()) {
            val mBufferPixels = region.miniMapBuffer.pixels!!
            val mTilesArea = region.regionId
            val mBufferLastX = mBufferPixels.width - 1
            val mBufferLastY = mBufferPixels.height - 1

            for (d in patchData) {
                // patch region
                val targetX = ((d.rangeBlockPosCoordinates.x - mTilesArea.x) * mapScannerBlockPixelSize)
                    .coerceIn(0, mBufferLastX)
                val targetY = ((d.rangeBlockPosCoordinates.y - mTilesArea.y) * mapScannerBlockPixelSize)
                    .coerceIn(0, mBufferLastY)
                val tileTex = d.texture!!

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
            synchronized(region.listBufferedTileId) {
                region.listBufferedTileId.addAll(patchData.map { it.rangeBlockPosCoordinates })
            }
            return true
        } else {
            return false
        }
    }
}
