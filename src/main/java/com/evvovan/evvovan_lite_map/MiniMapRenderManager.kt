/*
 * Keeps one texture per map region, patches tile images into it, and draws the regions in the GUI.
 * getRegionRenderParam finds which regions around the scanner area still lack tiles. For each such
 * region it sorts the missing tile ids by whether a texture is already available in memory or in
 * storage, and keeps the result in a shared queue map. updateRegionTexture copies ready tile data
 * into region textures through a callback. renderToScreen blits the listed regions, cropped to the
 * map square and shifted by the player offset.
 */
package com.evvovan.evvovan_lite_map

import com.mojang.blaze3d.pipeline.RenderTarget
import com.mojang.blaze3d.platform.NativeImage
import com.mojang.blaze3d.vertex.PoseStack
import java.awt.Rectangle
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.roundToInt
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.renderer.texture.DynamicTexture
import net.minecraft.resources.ResourceLocation
import org.lwjgl.opengl.GL11

class MiniMapRenderManager {
    /**
     * Holds one region's unbuffered tile ids, split by whether a texture exists. A total size of
     * zero means the region needs nothing more.
     */
    class BufferQueue(
        val textureExists: ArrayList<Rectangle> = ArrayList(),
        val textureNotExists: ArrayList<Rectangle> = ArrayList(),
    ) {
        fun getTotalSize(): Int {
            return textureExists.size + textureNotExists.size
        }
    }

    class Region(val regionId: Rectangle, val miniMapBuffer: DynamicTexture) {
        /**
         * The resource path comes from the region rectangle, so each region registers its texture
         * under its own location.
         */
        private val resLoc = ResourceLocation.fromNamespaceAndPath(
            RealtimeMap.MODID, "reg" + CommonTools.rectangleToStringResLocPath(regionId)
        )
        /**
         * Ids of the tiles already copied into this region's texture. Both the worker tasks and
         * the update callback use it, so every access synchronizes on the set itself.
         */
        val listBufferedTileId = HashSet<Rectangle>()

        /**
         * Updated whenever the resource location is asked for, which means on each render of the
         * region.
         */
        var lastAccessTick = RealtimeMap.MINIMAP_TICK.get()

        fun getMiniMapResLoc(): ResourceLocation {
            lastAccessTick = RealtimeMap.MINIMAP_TICK.get()
            return resLoc
        }

        companion object {
            val bufferTilesRegionQueue = ConcurrentHashMap<Rectangle, BufferQueue>()
            /**
             * Number of tiles in one region, using integer division. For example, a 256x256 region
             * of 32x32 tiles gives 64. Once listBufferedTileId reaches this count, the region
             * counts as fully buffered.
             */
            val totalTilesInRegion: Int =
                (RenderMapTile.Data.CENTER_REGION.width * RenderMapTile.Data.CENTER_REGION.height) / (RenderMapTile.Data.CENTER_TILE.width * RenderMapTile.Data.CENTER_TILE.height)

            private fun build(
                regionId: Rectangle,
                mapScannerBlockPixelSize: Int = MiniMapRenderer.MAP_SCANNER_BLOCKPIXEL_SIZE_DEFAULT
            ): Region {
                // Texture size is the block size times the pixels per block. For example, 256
                // blocks at 2 pixels each gives 512.
                val newWidth = (regionId.width * mapScannerBlockPixelSize)
                val newHeight = (regionId.height * mapScannerBlockPixelSize)

                return Region(regionId, DynamicTexture(NativeImage(newWidth, newHeight, true)))
            }

            private fun updateRegion(
                updateMapTiles: ConcurrentHashMap<Region, ConcurrentLinkedQueue<RenderMapTile.Data>>,
                updateCallback: UpdateRegionCallback
            ): HashSet<Rectangle> {
                val updatedRegionIds = HashSet<Rectangle>()
                // Every region in the map is passed to the callback, but only regions for which it
                // returns true are reported.
                for ((region, tiles) in updateMapTiles) {
                    val isUpdated = updateCallback.update(region, tiles)
                    if (isUpdated) {
                        updatedRegionIds.add(region.regionId)
                    }
                }
                return updatedRegionIds
            }

            fun updateRegionTexture(
                updateMapTiles: ConcurrentHashMap<Region, ConcurrentLinkedQueue<RenderMapTile.Data>>,
                threadWorks: BaseThreadWorks
            ): HashSet<Rectangle> {
                // Always uses the default pixel size, the same value build uses, so tile offsets
                // match the region texture size.
                val mapScannerBlockPixelSize = MiniMapRenderer.MAP_SCANNER_BLOCKPIXEL_SIZE_DEFAULT
                return updateRegion(
                    updateMapTiles,
                    RegionTextureUpdateCallback(mapScannerBlockPixelSize, threadWorks)
                )
            }

            fun getRegionRenderParam(
                levelDimension: ResourceLocation,
                traceMode: RenderMapTile.TraceMode,
                mapRectRadiusScanner: Rectangle,
                threadWorks: BaseThreadWorks
            ): ConcurrentHashMap<Rectangle, BufferQueue> {
                val regKey = RenderRegistries.RegistryKey(levelDimension, traceMode)
                // Both registries are created on first use for each dimension and trace mode.
                val regionRegistries =
                    RenderRegistries.REGION_REGISTRIES.getOrPut(regKey) { ConcurrentHashMap<Rectangle, Region>() }
                val tileRegistries = RenderRegistries.TILE_REGISTRIES.getOrPut(regKey) {
                    ConcurrentHashMap<Rectangle, RenderMapTile.Data>()
                }

                val rawRegions = CommonTools.getIntersectingTiles(
                    RenderMapTile.Data.CENTER_REGION, mapRectRadiusScanner,
                    threadWorks
                )
                // Queues for regions that no longer intersect the scanner area are dropped first,
                // so their leftover tiles cannot stop the recompute below.
                bufferTilesRegionQueue.keys.filter { !rawRegions.keys.contains(it) }
                    .let { bufferTilesRegionQueue.keys.removeAll(it) }
                // Recomputes only when every remaining queue is empty. Otherwise the current queue
                // map is returned unchanged.
                if (bufferTilesRegionQueue.values.sumOf { it.getTotalSize() } == 0) {
                    // New mapScannerArea position, must wait buffer to finished for all mapTileArea original position
                    bufferTilesRegionQueue.clear()

                    for ((regionId, intersectMapTilesArea) in rawRegions) {
                        // A region seen for the first time is built, stored, and registered with
                        // the texture manager once.
                        val region = regionRegistries[regionId] ?: build(regionId).also {
                            regionRegistries[regionId] = it

                            RealtimeMap.MINECRAFT.textureManager.register(it.getMiniMapResLoc(), it.miniMapBuffer)
                        }

                        // A fully buffered region gets an empty queue and no tile scan.
                        if (region.listBufferedTileId.size == totalTilesInRegion) {
                            bufferTilesRegionQueue[regionId] = BufferQueue()
                            continue
                        }

                        val optimizedTilesArea = CommonTools.getIntersectingTiles(
                            RenderMapTile.Data.CENTER_TILE,
                            intersectMapTilesArea,
                            threadWorks
                        ).keys.toHashSet()

                        // Each region's tile sorting runs as a threadWorks task and writes only
                        // its own key into the concurrent map. joinAll then waits for all of them
                        // before returning.
                        threadWorks.startTask("getRegionRenderParam") {
                            // Skip tiles already buffered in this region
                            synchronized(region.listBufferedTileId) {
                                optimizedTilesArea.removeAll(region.listBufferedTileId)
                            }

                            val bufferQueue = BufferQueue()
                            for (tileId in optimizedTilesArea) {
                                // This is not lock
                                val data = tileRegistries[tileId]
                                // A tile counts as lacking a texture only if neither its in-memory
                                // data nor the storage has one.
                                if (data?.texture == null && !RealtimeMap.TILE_DATA_STORAGE.isTextureExists(
                                        regKey,
                                        tileId
                                    )
                                ) {
                                    bufferQueue.textureNotExists.add(tileId)
                                } else {
                                    bufferQueue.textureExists.add(tileId)
                                }
                            }
                            bufferTilesRegionQueue[regionId] = bufferQueue

                        }
                    }
                    // Waits for every task started in this pass, so the returned map holds an
                    // entry for each intersecting region.
                    threadWorks.joinAll()
                }

                // Returns the shared map itself, so callers also see later changes.
                return bufferTilesRegionQueue
            }
        }
    }

    companion object {
        private fun bufferClear(buffer: RenderTarget) {
            buffer.clear(true)
        }

        private fun bufferDestroy(buffer: RenderTarget) {
            buffer.destroyBuffers()
        }

        private fun bufferUnbindRW(buffer: RenderTarget) {
            buffer.unbindWrite()
            buffer.unbindRead()
        }

        private fun bufferBindRW(buffer: RenderTarget) {
            buffer.bindWrite(true)
            buffer.bindRead()
        }

        /**
         * Turns on polygon smoothing with the nicest hint while the block runs. Afterwards it
         * restores the earlier enabled state and hint in finally, even if the block throws.
         */
        private fun renderAntiAliasing(executeBlock: () -> Unit) {
            val isPolygonSmoothEnabled = GL11.glIsEnabled(GL11.GL_POLYGON_SMOOTH)
            val currentHint = GL11.glGetInteger(GL11.GL_POLYGON_SMOOTH_HINT)

            GL11.glEnable(GL11.GL_POLYGON_SMOOTH)
            GL11.glHint(GL11.GL_POLYGON_SMOOTH_HINT, GL11.GL_NICEST)

            try {
                executeBlock()
            } finally {
                if (!isPolygonSmoothEnabled) {
                    GL11.glDisable(GL11.GL_POLYGON_SMOOTH)
                }
                GL11.glHint(GL11.GL_POLYGON_SMOOTH_HINT, currentHint)
            }
        }

        /**
         * Sets linear min and mag filtering on the region texture. The filter stays set on the
         * texture after it is unbound back to 0.
         */
        private fun renderFiltering(texturePath: ResourceLocation, executeBlock: () -> Unit) {
            val texId = RealtimeMap.MINECRAFT.textureManager.getTexture(texturePath).id
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texId)
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR)
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR)
            try {
                renderAntiAliasing {
                    executeBlock()
                }
            } finally {
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0)
            }
        }

        private fun calculateTilesArea(mapTilesData: List<RenderMapTile.Data>): Rectangle {
            if (mapTilesData.isEmpty()) {
                return Rectangle()
            }

            val cStartX = mapTilesData.minOf { it.rangeBlockPosCoordinates.x }
            val cStartY = mapTilesData.minOf { it.rangeBlockPosCoordinates.y }
            val cEndX = mapTilesData.maxOf { it.rangeBlockPosCoordinates.x } +
                    RenderMapTile.Data.CENTER_TILE.width

            val cEndY = mapTilesData.maxOf { it.rangeBlockPosCoordinates.y } +
                    RenderMapTile.Data.CENTER_TILE.height

            return Rectangle(cStartX, cStartY, cEndX - cStartX, cEndY - cStartY)
        }

        fun renderToScreen(
            poseStack: PoseStack, guiGraphics: GuiGraphics,
            mapRectRadius: Rectangle,
            regKey: RenderRegistries.RegistryKey,
            listRegion: Collection<Rectangle>,
            relativePixelSize: Float,
            rawOffsetPlayerX: Double,
            rawOffsetPlayerY: Double,
            renderGUIPosX: Double,
            renderGUIPosY: Double,
            renderGUIMapSize: Int,
            renderGUIScale: Float
        ) {
            // If no regions exist for this key, nothing is drawn, not even the background.
            val regionRegistry = RenderRegistries.REGION_REGISTRIES[regKey] ?: return

            poseStack.pushPose()
            poseStack.translate(renderGUIPosX, renderGUIPosY, 0.0)
            // The background extends one pixel past the map on every side, which leaves a border.
            guiGraphics.fill(
                -1, -1, renderGUIMapSize + 1, renderGUIMapSize + 1, RenderMapTile.Data.BLANK_COLOR
            ) //Min map background

            // Crop to the map area on screen
            val cropStartX = renderGUIPosX.toInt()
            val cropStartY = renderGUIPosY.toInt()
            val cropEndX = cropStartX + renderGUIMapSize
            val cropEndY = cropStartY + renderGUIMapSize

            // Scissoring uses the unscaled GUI position, set up before the pose is scaled.
            guiGraphics.enableScissor(cropStartX, cropStartY, cropEndX, cropEndY)

            val absolutePixelSize = relativePixelSize
            // On-screen size of one region: pixels per block times region width, rounded. For
            // example, 0.5 × 256 gives 128.
            val relativeSize = (absolutePixelSize * RenderMapTile.Data.CENTER_REGION.width).roundToInt()

            poseStack.scale(renderGUIScale, renderGUIScale, 1.0f)

            // The player offset is shifted back by one block's pixel size. For example, a raw
            // offset of 10 at 2 pixels gives 10×2−2 = 18.
            val calSize = -1.0 * absolutePixelSize
            val offsetPixelPlayerX = rawOffsetPlayerX * absolutePixelSize + calSize
            val offsetPixelPlayerY = rawOffsetPlayerY * absolutePixelSize + calSize

            for (regionId in listRegion) {
                // Regions not yet built, or without pixel data, are skipped.
                val region = regionRegistry[regionId] ?: continue
                val pixels = region.miniMapBuffer.pixels ?: continue
                val miniMapResLoc = region.getMiniMapResLoc()
                val bufferWidth = pixels.width
                val bufferHeight = pixels.height

                // convert real world position to local texture position
                val mTilesArea = region.regionId
                // Places the region's block origin relative to the map rectangle's origin, in
                // pixels. For example, region x 256, map x 200 and pixel size 0.5 give 28.
                val offsetPixelMapX = (mTilesArea.x - mapRectRadius.x) * absolutePixelSize
                val offsetPixelMapY = (mTilesArea.y - mapRectRadius.y) * absolutePixelSize

                val renderOffsetX = (offsetPixelMapX + offsetPixelPlayerX).roundToInt()
                val renderOffsetY = (offsetPixelMapY + offsetPixelPlayerY).roundToInt()

                val relativeWidth = relativeSize
                val relativeHeight = relativeSize

                renderFiltering(miniMapResLoc) {
                    // The whole region buffer is scaled into a square of relativeSize.
                    guiGraphics.blitInscribed(
                        miniMapResLoc, renderOffsetX,
                        renderOffsetY, relativeWidth,
                        relativeHeight, bufferWidth, bufferHeight
                    )
                }
            }
            // Scissor and pose are undone in reverse order of their setup.
            guiGraphics.disableScissor()
            poseStack.popPose()
        }
    }

    /**
     * Returns true when the region texture was changed, which makes updateRegion report that
     * region.
     */
    fun interface UpdateRegionCallback {
        fun update(region: Region, tiles: MutableCollection<RenderMapTile.Data>): Boolean
    }

}
