/*
 * Holds static helpers for the map renderer. They read screen regions back into images, do
 * block-space rectangle arithmetic for tiles and chunks, and crop and merge tile textures into one
 * texture. They also mark border pixels of tile grids, sync files on disk, and register commands.
 * Several helpers hand per-row or per-column work to a BaseThreadWorks and call joinAll before
 * returning, so callers get a complete result. Rectangles here use x for world X and y for world
 * Z, and one block maps to pixelSize texture pixels where a pixelSize is taken.
 */
package com.evvovan.evvovan_lite_map

import com.mojang.blaze3d.platform.NativeImage
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.brigadier.builder.ArgumentBuilder
import com.mojang.brigadier.builder.LiteralArgumentBuilder
import java.awt.Rectangle
import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.ceil
import kotlin.math.floor
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.player.LocalPlayer
import net.minecraft.client.renderer.texture.DynamicTexture
import net.minecraft.commands.CommandSourceStack
import net.minecraft.commands.Commands
import net.minecraft.core.BlockPos
import net.minecraft.world.level.ChunkPos
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.chunk.ChunkAccess
import net.minecraft.world.level.chunk.ChunkSource
import net.minecraft.world.level.chunk.LevelChunk
import net.neoforged.neoforge.event.RegisterCommandsEvent
import org.lwjgl.opengl.GL11
import org.lwjgl.system.MemoryStack

class CommonTools{
    companion object{
        /**
         * Copies the receiver into a set once, then stops at the first element of other found in
         * it; either collection being empty yields false.
         */
        fun<E> Collection<E>.hasIntersection(other: Collection<E>): Boolean {
            val set = toSet()
            return other.any{ set.contains(it) }
        }

        /**
         * Reads back the mini map area of the framebuffer. posXMin and posYMin are GUI-unit
         * offsets inside the map, and posWidth and posHeight give its size. The result is a new
         * NativeImage owned by the caller, with rows ordered top to bottom.
         */
        fun screenShotMiniMap(posXMin: Int, posYMin: Int, posWidth: Int, posHeight: Int, threadWorks: BaseThreadWorks): NativeImage {
            return MemoryStack.stackPush().use{ _ ->
                val guiScale = RealtimeMap.MINECRAFT.window.guiScale
                // The map box sits MAP_SIZE_BASE plus 10 GUI units left of the right window edge,
                // so the offset is added from there and the sum is scaled to framebuffer pixels.
                val absoluteX = ((RealtimeMap.MINECRAFT.window.guiScaledWidth - MiniMapRenderer.MAP_SIZE_BASE - 10 + posXMin) * guiScale).toInt()
                // readPixels counts y from the bottom of the framebuffer, so the box's bottom edge
                // is found by subtracting the 10-unit margin, the height and the top offset from
                // the scaled window height.
                val absoluteY = ((RealtimeMap.MINECRAFT.window.guiScaledHeight - 10 - posHeight - posYMin) * guiScale).toInt()
                val absoluteWidth = (posWidth * guiScale).toInt()
                val absoluteHeight = (posHeight * guiScale).toInt()
                // Four bytes per pixel to match the GL_RGBA / GL_UNSIGNED_BYTE read below; the
                // buffer is direct so GL can fill it.
                val byteBuffer = ByteBuffer.allocateDirect(absoluteWidth * absoluteHeight * 4)
                RenderSystem.readPixels(absoluteX, absoluteY, absoluteWidth, absoluteHeight, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, byteBuffer)
                val cacheImage = NativeImage(absoluteWidth, absoluteHeight, false)
                for (y in 0 until absoluteHeight) {
                    // Each buffer row becomes its own task; tasks touch disjoint image rows, and
                    // joinAll below waits for all of them before the image is returned.
                    threadWorks.startTask("screenShotMiniMap") {
                        for (x in 0 until absoluteWidth) {
                            val index = (x + y * absoluteWidth) * 4
                            val r = byteBuffer[index].toInt() and 0xFF
                            val g = byteBuffer[index + 1].toInt() and 0xFF
                            val b = byteBuffer[index + 2].toInt() and 0xFF
                            val a = byteBuffer[index + 3].toInt() and 0xFF

                            // Buffer row 0 is the bottom of the screen, so it is written to the
                            // last image row. The int is packed A, B, G, R from high byte to low.
                            cacheImage.setPixelRGBA(x, absoluteHeight - 1 - y, (a shl 24) or (b shl 16) or (g shl 8) or r)
                        }
                    }
                }
                // Without this join the image could be returned while rows are still being filled.
                threadWorks.joinAll()
                return@use cacheImage
            }
        }
        /**
         * Same readback as screenShotMiniMap, but for an arbitrary GUI-space box from (startX,
         * startY) to (endX, endY). Example: guiScale 2, box (10,20)-(60,70), scaled height 200
         * reads a 100x100 region starting at framebuffer (20, 260).
         */
        fun screenShot(startX: Int, startY: Int, endX: Int, endY: Int, threadWorks: BaseThreadWorks): NativeImage {
            return MemoryStack.stackPush().use{ _ ->
                val guiScale = RealtimeMap.MINECRAFT.window.guiScale
                val windowHeight = RealtimeMap.MINECRAFT.window.guiScaledHeight
                val scaledStartX = (startX * guiScale).toInt()
                // The bottom GUI edge endY becomes the GL origin row, since GL counts rows upward
                // from the bottom.
                val scaledStartY = ((windowHeight - endY) * guiScale).toInt()
                val scaledWidth = ((endX - startX) * guiScale).toInt()
                val scaledHeight = ((endY - startY) * guiScale).toInt()
                val byteBuffer = ByteBuffer.allocateDirect(scaledWidth * scaledHeight * 4)
                RenderSystem.readPixels(scaledStartX, scaledStartY, scaledWidth, scaledHeight, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, byteBuffer)
                val cacheImage = NativeImage(scaledWidth, scaledHeight, false)
                for (y in 0 until scaledHeight) {
                    threadWorks.startTask("screenShot") {
                        for (x in 0 until scaledWidth) {
                            val index = (x + y * scaledWidth) * 4
                            val r = byteBuffer[index].toInt() and 0xFF
                            val g = byteBuffer[index + 1].toInt() and 0xFF
                            val b = byteBuffer[index + 2].toInt() and 0xFF
                            val a = byteBuffer[index + 3].toInt() and 0xFF

                            cacheImage.setPixelRGBA(x, scaledHeight - 1 - y, (a shl 24) or (b shl 16) or (g shl 8) or r)
                        }
                    }
                }
                threadWorks.joinAll()
                return@use cacheImage
            }
        }

        /**
         * Square centred on the given point; side length is twice halfSideLength, so centre (0,0)
         * with half 8 gives (-8,-8,16,16).
         */
        fun createSquare(centerX: Int, centerY: Int, halfSideLength: Int): Rectangle {
            val topLeftX = centerX - halfSideLength
            val topLeftY = centerY - halfSideLength
            return Rectangle(topLeftX, topLeftY, halfSideLength * 2, halfSideLength * 2)
        }
        fun createSquare(startPosX: Int, startPosY: Int, width: Int, height: Int): Rectangle {
            return Rectangle(startPosX, startPosY, width, height)
        }
        /**
         * Render distance in chunks becomes a half side in blocks (16 per chunk) around the
         * player's X/Z. For example, 4 chunks gives a 128x128 square.
         */
        fun getRenderDistanceRectangle(playerPos: BlockPos, renderDistanceChunks: Int): Rectangle {
            val renderDistanceBlocks = renderDistanceChunks * 16
            return createSquare(playerPos.x, playerPos.z, renderDistanceBlocks)
        }
        /**
         * Only whole tiles are produced, because the counts use integer division. A 50-wide
         * rectangle with 16-wide tiles yields 3 columns covering 48 blocks, and the last 2 blocks
         * get no tile.
         */
        fun splitRectangleIntoTiles(rect: Rectangle, tileWidth: Int, tileHeight: Int): List<Rectangle> {
            val tiles = mutableListOf<Rectangle>()
            val tileCountX = rect.width / tileWidth
            val tileCountY = rect.height / tileHeight

            for (y in 0 until tileCountY) {
                for (x in 0 until tileCountX) {
                    val tileX = rect.x + x * tileWidth
                    val tileY = rect.y + y * tileHeight
                    val tile = Rectangle(tileX, tileY, tileWidth, tileHeight)
                    tiles.add(tile)
                }
            }

            return tiles
        }

        /**
         * Returns the overlap, or null when width or height is zero or negative. Rectangles that
         * only share an edge, such as (0,0,16,16) and (16,0,16,16), give width 0 and so null.
         */
        fun calculateIntersection(mainContainer: Rectangle, content: Rectangle): Rectangle? {
            val intersectLeft = maxOf(content.x, mainContainer.x)
            val intersectRight = minOf(content.x + content.width, mainContainer.x + mainContainer.width)
            val intersectTop = maxOf(content.y, mainContainer.y)
            val intersectBottom = minOf(content.y + content.height, mainContainer.y + mainContainer.height)

            val intersectWidth = intersectRight - intersectLeft
            val intersectHeight = intersectBottom - intersectTop

            return if (intersectWidth > 0 && intersectHeight > 0) {
                Rectangle(intersectLeft, intersectTop, intersectWidth, intersectHeight)
            } else {
                null
            }
        }

        /**
         * Steps a whole number of tile sizes away from centerTile, so (0,0,16,16) with (2,-1)
         * gives (32,-16,16,16).
         */
        fun calculateNewTile(centerTile: Rectangle, coordX: Int, coordY: Int): Rectangle {
            val newX = centerTile.x + coordX * centerTile.width
            val newY = centerTile.y + coordY * centerTile.height
            return Rectangle(newX, newY, centerTile.width, centerTile.height)
        }
        /**
         * Maps every tile of the grid anchored at centerTile that overlaps reference to the
         * overlapping part. Each grid column is handled by its own task, and results are gathered
         * in a concurrent map.
         */
        fun getIntersectingTiles(centerTile: Rectangle, reference: Rectangle, threadWorks: BaseThreadWorks):HashMap<Rectangle, Rectangle> {
            val tileWidth = centerTile.width
            val tileHeight = centerTile.height
            // floor and ceil widen the range to whole tiles, and the loops include both ends. For
            // centerTile (0,0,16,16) and reference (-5,3,20,10), X runs -1..1 and Y runs 0..1;
            // column 1 starts at 16, past reference's right edge at 15, so calculateIntersection
            // drops it.
            val minX = floor((reference.x - centerTile.x).toDouble() / tileWidth).toInt()
            val maxX = ceil((reference.x + reference.width - centerTile.x).toDouble() / tileWidth).toInt()
            val minY = floor((reference.y - centerTile.y).toDouble() / tileHeight).toInt()
            val maxY = ceil((reference.y + reference.height - centerTile.y).toDouble() / tileHeight).toInt()

            // Tasks for different columns write at the same time, so a ConcurrentHashMap collects
            // them. After joinAll it is copied into a plain HashMap for the caller.
            return ConcurrentHashMap<Rectangle, Rectangle>().also{ tiles ->
                for (x in minX..maxX) {
                    threadWorks.startTask("getIntersectingTiles"){
                        for (y in minY..maxY) {
                            val tileX = centerTile.x + x * tileWidth
                            val tileY = centerTile.y + y * tileHeight
                            val tile = Rectangle(tileX, tileY, tileWidth, tileHeight)
                            val intersection = calculateIntersection(reference, tile)
                            if (intersection != null) {
                                tiles.put(tile, intersection)
                            }
                        }
                    }
                }
                threadWorks.joinAll()
            }.let{ HashMap(it) }
        }
        /**
         * Returns the parts of back not covered by front, as up to four strips. Left and right
         * strips span back's full height, and top and bottom strips span its full width, so a
         * corner area can appear in two strips. Example: back (0,0,10,10) minus front (3,3,4,4)
         * gives (0,0,3,10), (7,0,3,10), (0,0,10,3) and (0,7,10,3).
         */
        fun subtractRectangle(back: Rectangle, front: Rectangle): List<Rectangle> {
            val result = mutableListOf<Rectangle>()
            if (!back.intersects(front)) return result  // 겹치는 부분 없음, 빈 리스트 반환

            // Clipping front to back here means the strip tests below only compare edges that lie
            // inside back.
            val intersection = back.intersection(front)

            // 왼쪽 부분 추가
            if (back.x < intersection.x) {
                result.add(Rectangle(back.x, back.y, intersection.x - back.x, back.height))
            }

            // 오른쪽 부분 추가
            if (intersection.x + intersection.width < back.x + back.width) {
                result.add(Rectangle(intersection.x + intersection.width, back.y, (back.x + back.width) - (intersection.x + intersection.width), back.height))
            }

            // 위쪽 부분 추가
            if (back.y < intersection.y) {
                result.add(Rectangle(back.x, back.y, back.width, intersection.y - back.y))
            }

            // 아래쪽 부분 추가
            if (intersection.y + intersection.height < back.y + back.height) {
                result.add(Rectangle(back.x, intersection.y + intersection.height, back.width, (back.y + back.height) - (intersection.y + intersection.height)))
            }

            return result
        }

        /**
         * Encodes a rectangle using only digits and the letters 'm' and 'r': a minus sign becomes
         * 'm' and 'r' separates the four fields. Rectangle(-32, 48, 16, 16) becomes
         * "m32r48r16r16".
         */
        fun rectangleToStringResLocPath(rectangle: Rectangle):String{
            return "${rectangle.x.toString().replace('-', 'm')}r${rectangle.y.toString().replace('-', 'm')}r${rectangle.width}r${rectangle.height}"
        }
        /**
         * Inverse of rectangleToStringResLocPath: every 'm' turns back into '-', then the four
         * 'r'-separated fields are parsed in x, y, width, height order; a string with fewer than
         * four fields fails on indexing.
         */
        fun stringResLocPathToRectangle(rectangleString: String):Rectangle{
            val signedString = rectangleString.replace('m', '-')
            return signedString.split("r").map { it.toInt() }.toIntArray().let{ Rectangle(it[0],it[1],it[2],it[3]) }
        }

        /**
         * Collects the loaded chunks under a tile's block rectangle by dividing its block edges by
         * 16.
         */
        fun getChunksInTileId(level: ClientLevel, tileId: Rectangle): List<LevelChunk> {
            val chunks = mutableListOf<LevelChunk>()
            val startChunkX = tileId.x / 16
            val startChunkZ = tileId.y / 16
            // The end bounds use the exclusive edge and the loops include it, so tile (0,0,16,16)
            // visits chunks 0..1 on both axes.
            val endChunkX = (tileId.x + tileId.width) / 16
            val endChunkZ = (tileId.y + tileId.height) / 16
            for (chunkX in startChunkX..endChunkX) {
                for (chunkZ in startChunkZ..endChunkZ) {
                    val chunk = level.getChunk(chunkX, chunkZ)
                    if (chunk != null) {
                        chunks.add(chunk)
                    }
                }
            }
            return chunks
        }
        /**
         * Chunk bounds are inclusive block coordinates, hence the +1, which gives a 16x16
         * rectangle.
         */
        fun chunkToRectangle(chunk: ChunkPos): Rectangle {
            val minX = chunk.minBlockX
            val minZ = chunk.minBlockZ
            val width = chunk.maxBlockX - minX + 1
            val height = chunk.maxBlockZ - minZ + 1
            return Rectangle(minX, minZ, width, height)
        }
        /**
         * Copies intersectedRect's pixels at one pixel per block. The source position is taken
         * relative to originalRect and the destination position relative to rectTextureTo, so all
         * three rectangles must share the same block coordinates.
         */
        fun copyTexture(
            textureFrom: NativeImage,
            originalRect: Rectangle,
            intersectedRect: Rectangle,
            textureTo: NativeImage,
            rectTextureTo: Rectangle,
        ) {
            // 원본 텍스처의 기준 좌표계로 변환
            val adjustedX = intersectedRect.x - originalRect.x
            val adjustedY = intersectedRect.y - originalRect.y

            // 잘라낼 텍스처의 크기
            val cropWidth = intersectedRect.width
            val cropHeight = intersectedRect.height

            // 원본에서 픽셀을 가져와 복사
            for (y in 0 until cropHeight) {
                for (x in 0 until cropWidth) {
                    val pixelColor = textureFrom.getPixelRGBA(adjustedX + x, adjustedY + y)
                    textureTo.setPixelRGBA(intersectedRect.x - rectTextureTo.x + x, intersectedRect.y - rectTextureTo.y + y, pixelColor)
                }
            }
        }

        /**
         * Builds one texture covering mapRectRadius at pixelSize pixels per block. Each entry
         * pairs a full tile rectangle with the part of it to keep, plus that tile's texture. Kept
         * parts are expected to lie inside mapRectRadius, because they are placed relative to its
         * corner without clipping.
         */
        fun cropAndMergeTextures(textures: List<Pair<Pair<Rectangle, Rectangle>, DynamicTexture>>, mapRectRadius: Rectangle, pixelSize:Int): DynamicTexture {
            val minX = mapRectRadius.x
            val minY = mapRectRadius.y
            val maxX = mapRectRadius.x + mapRectRadius.width
            val maxY = mapRectRadius.y + mapRectRadius.height

            // 전체 이미지 크기 계산
            val totalWidth = mapRectRadius.width * pixelSize
            val totalHeight = mapRectRadius.height * pixelSize

            val mergedImage = NativeImage(totalWidth, totalHeight, false)

            // 각 텍스처를 하나의 이미지에 복사
            for ((tiles, originalTexture) in textures) {
                val (oriTile, croppedTile) = tiles
                // Every texture here must still hold its CPU-side pixels; a texture without them
                // throws.
                val textureImage = originalTexture.pixels!!

                // 원본 텍스처의 기준 좌표계로 변환
                val adjustedX = (croppedTile.x - oriTile.x) * pixelSize
                val adjustedY = (croppedTile.y - oriTile.y) * pixelSize

                // 잘라낼 텍스처의 크기
                val cropWidth = croppedTile.width * pixelSize
                val cropHeight = croppedTile.height * pixelSize

                // 병합할 시작 위치 설정
                val startX = (croppedTile.x - minX) * pixelSize
                // Destination offset is the kept part's distance from the map corner, scaled to
                // pixels.
                val startY = (croppedTile.y - minY) * pixelSize

                // 원본에서 픽셀을 가져와 복사
                for (y in 0 until cropHeight) {
                    for (x in 0 until cropWidth) {
                        val pixel = textureImage.getPixelRGBA(adjustedX + x, adjustedY + y)
                        mergedImage.setPixelRGBA(startX + x, startY + y, pixel)
                    }
                }
            }

            return DynamicTexture(mergedImage)
        }

        /**
         * Merges the kept tile parts into one texture sized to their combined extent minus the
         * crop margins. Each part is placed relative to mapRectRadius, then shifted by the player
         * offsets and the left/top crop. Example: pixelSize 2, parts spanning 32 blocks across,
         * cropLeft 4, cropRight 4 gives width 56. An empty list throws from minOf.
         */
        fun cropAndMergeTextures(textures: List<Pair<Pair<Rectangle, Rectangle>, DynamicTexture?>>, mapRectRadius: Rectangle, pixelSize:Int,offsetPlayerX:Int,offsetPlayerZ:Int,cropTop:Int = 0,cropBottom:Int = 0,cropLeft:Int = 0,cropRight:Int = 0): DynamicTexture {
            val minX = textures.minOf { it.first.second.x }
            val minY = textures.minOf { it.first.second.y }
            val maxX = textures.maxOf { it.first.second.x + it.first.second.width}
            val maxY = textures.maxOf { it.first.second.y + it.first.second.height}

            var totalWidth = (maxX-minX) * pixelSize - cropLeft-cropRight
            var totalHeight = (maxY-minY) * pixelSize - cropTop-cropBottom

            // A crop larger than the content would make the size zero or negative, which
            // NativeImage cannot have, so the size is kept at least 1.
            if (totalWidth<=0) totalWidth = 1
            if (totalHeight<=0) totalHeight = 1

            val mergedImage = NativeImage(totalWidth, totalHeight, false)

            // 각 텍스처를 하나의 이미지에 복사
            for ((tiles, texture) in textures) {
                val (oriTile, croppedTile) = tiles
                // A missing texture is drawn from the shared blank tile instead.
                val textureImage = texture?.pixels ?: RenderMapTile.Data.BLANK_TILE

                // Player offsets and crop margins can push a part partly off the image, so targets
                // are bounds-checked below instead of assuming a fit.
                val adjustedStartX = (croppedTile.x - mapRectRadius.x) * pixelSize + offsetPlayerX - cropLeft
                val adjustedStartY = (croppedTile.y - mapRectRadius.y) * pixelSize + offsetPlayerZ - cropTop

                // 원본에서 픽셀을 가져와 복사
                for (y1 in 0 until croppedTile.height*pixelSize) {
                    for (x1 in 0 until croppedTile.width*pixelSize) {

                        val targetX = adjustedStartX + x1
                        val targetY = adjustedStartY + y1

                        if (targetX in 0 until totalWidth && targetY in 0 until totalHeight) {
                            var pixelColor = RenderMapTile.Data.BLANK_COLOR
                            // If the source read fails (for example, a coordinate outside a
                            // smaller blank image), the pixel keeps BLANK_COLOR and the merge goes
                            // on.
                            runCatching {
                                pixelColor = textureImage.getPixelRGBA((croppedTile.x - oriTile.x) * pixelSize + x1, (croppedTile.y - oriTile.y) * pixelSize + y1)
                            }
                            mergedImage.setPixelRGBA(targetX, targetY, pixelColor)
                        }
                    }
                }
            }

            return DynamicTexture(mergedImage)
        }

        /**
         * Tiles are arranged into a grid by their block origin, in steps of CENTER_TILE's size.
         * From each of the four sides, every row or column is scanned inward to the first tile
         * that has a texture. A band of fixSize+1 block coordinates along that tile's outer edge
         * is added to the tile's unloaded-position set. The four sides run as parallel tasks,
         * finished by joinAll. The grid must be full and rectangular, starting at index 0, or the
         * !! lookups throw.
         */
        fun fixBiomeAtUnloadedChunkBorderTiles(mapTiles: Collection<RenderMapTile.Data>, threadWorks: BaseThreadWorks, fixSize:Int = 3){
            val minX = mapTiles.minOf { it.rangeBlockPosCoordinates.x }
            val minY = mapTiles.minOf { it.rangeBlockPosCoordinates.y }
            val width = RenderMapTile.Data.CENTER_TILE.width
            val height = RenderMapTile.Data.CENTER_TILE.height
            // Returns [startX, lastX, startY, lastY] with inclusive last coordinates, so a 16-wide
            // tile at 0 gives lastX 15.
            val getXYParam: (RenderMapTile.Data) -> List<Int> = {
                val startX = it.rangeBlockPosCoordinates.x
                val startY = it.rangeBlockPosCoordinates.y
                val lastX = startX + (it.rangeBlockPosCoordinates.width - 1)
                val lastY = startY + (it.rangeBlockPosCoordinates.height - 1)
                listOf(startX, lastX, startY, lastY)
            }

            // Outer key is the grid column (X), inner key the grid row (Y); with 16-wide tiles and
            // minX -32, a tile at x 0 lands in column 2.
            val matrix: HashMap<Int, HashMap<Int, RenderMapTile.Data>> = hashMapOf()
            mapTiles.forEach{ tile ->
                val gridX = (tile.rangeBlockPosCoordinates.x - minX)/width
                val gridY = (tile.rangeBlockPosCoordinates.y - minY)/height
                val column = matrix.getOrPut(gridX){ hashMapOf() }
                column.put(gridY, tile)
            }
            // Grid extent comes from the column count and from column 0's row count, so every
            // column is assumed to have the same rows.
            val mLastX = matrix.keys.size - 1
            val mLastY = matrix[0]!!.keys.size - 1
            // North side: for each column, scan from the top row down. The band is
            // startY..startY+fixSize inclusive, which is 4 rows when fixSize is 3.
            threadWorks.startTask("fixBiomeAtUnloadedChunkBorderTiles"){ //북
                for(mx in 0..mLastX){
                    mLabel@ for(my in 0..mLastY){
                        val data = matrix[mx]!![my]!!
                        if(data.texture != null){
                            val list = getXYParam(data)
                            val startX = list[0]
                            val lastX = list[1]
                            val startY = list[2]
                            for(x in startX..lastX){
                                for(y in startY..startY+fixSize){
                                    data.getUnloadedBlockPos{ set -> set.add(Coord2D(x, y)) }
                                }
                            }
                            // Only the outermost textured tile of each column is marked; tiles
                            // behind it keep their data.
                            break@mLabel
                        }
                    }
                }
            }
            // South side: each column is scanned upward from the bottom row, and the band is the
            // tile's last fixSize+1 rows.
            threadWorks.startTask("fixBiomeAtUnloadedChunkBorderTiles"){ //남
                for(mx in 0..mLastX){
                    mLabel@ for(my in mLastY downTo 0){
                        val data = matrix[mx]!![my]!!
                        if(data.texture != null) {
                            val list = getXYParam(data)
                            val startX = list[0]
                            val lastX = list[1]
                            val lastY = list[3]
                            for (x in startX..lastX) {
                                for (y in lastY-fixSize..lastY) {
                                    data.getUnloadedBlockPos{ it.add(Coord2D(x, y)) }
                                }
                            }
                            break@mLabel
                        }
                    }
                }
            }
            // West side: each row is scanned from the left column, and the band is the tile's
            // first fixSize+1 columns.
            threadWorks.startTask("fixBiomeAtUnloadedChunkBorderTiles"){ //서
                for(my in 0..mLastY){
                    mLabel@ for(mx in 0..mLastX){
                        val data = matrix[mx]!![my]!!
                        if(data.texture != null) {
                            val list = getXYParam(data)
                            val startX = list[0]
                            val startY = list[2]
                            val lastY = list[3]
                            for (x in startX..startX+fixSize) {
                                for (y in startY..lastY) {
                                    data.getUnloadedBlockPos{ it.add(Coord2D(x, y)) }
                                }
                            }
                            break@mLabel
                        }
                    }
                }
            }
            // East side: each row is scanned from the right column, and the band is the tile's
            // last fixSize+1 columns.
            threadWorks.startTask("fixBiomeAtUnloadedChunkBorderTiles"){ //동
                for(my in 0..mLastY){
                    mLabel@ for(mx in mLastX downTo 0){
                        val data = matrix[mx]!![my]!!
                        if(data.texture != null) {
                            val list = getXYParam(data)
                            val lastX = list[1]
                            val startY = list[2]
                            val lastY = list[3]
                            for (x in lastX-fixSize..lastX) {
                                for (y in startY..lastY) {
                                    data.getUnloadedBlockPos{ it.add(Coord2D(x, y)) }
                                }
                            }
                            break@mLabel
                        }
                    }
                }
            }
            // All four edge tasks must finish before the tiles' unloaded sets are read elsewhere.
            threadWorks.joinAll()
        }

        /**
         * Uses strict comparisons, so content touching the margin line is not contained. With
         * container (0,0,100,100) and margin 10, content x must be over 10 and its right edge
         * under 90.
         */
        fun isContainedWithMargin(container: Rectangle, content: Rectangle, marginHorizontal: Int, marginVertical: Int): Boolean {
            return content.x > container.x + marginHorizontal &&
                    content.y > container.y + marginVertical &&
                    content.x + content.width < container.x + container.width - marginHorizontal &&
                    content.y + content.height < container.y + container.height - marginVertical
        }

        /**
         * Crops intersectedRect out of a tile texture at pixelSize pixels per block and returns a
         * new texture; offset and size are both scaled, so pixelSize 2 and a 5x3 block crop yields
         * 10x6 pixels.
         */
        fun cropDynamicTexture(dynamicTexture: DynamicTexture, originalRect: Rectangle, intersectedRect: Rectangle, pixelSize: Int): DynamicTexture {
            val nativeImage = dynamicTexture.pixels!!

            // 원본 텍스처의 기준 좌표계로 변환
            val adjustedX = (intersectedRect.x - originalRect.x) * pixelSize
            val adjustedY = (intersectedRect.y - originalRect.y) * pixelSize

            // 잘라낼 텍스처의 크기
            val cropWidth = intersectedRect.width * pixelSize
            val cropHeight = intersectedRect.height * pixelSize

            // 새로운 NativeImage 생성
            val croppedImage = NativeImage(cropWidth, cropHeight, false)

            // 원본에서 픽셀을 가져와 복사
            for (y in 0 until cropHeight) {
                for (x in 0 until cropWidth) {
                    val pixelColor = nativeImage.getPixelRGBA(adjustedX + x, adjustedY + y)
                    croppedImage.setPixelRGBA(x, y, pixelColor)
                }
            }

            // 새로운 DynamicTexture 반환
            return DynamicTexture(croppedImage)
        }
        /**
         * One-pixel-per-block crop. The start offset is clamped into 0..image size, so a part
         * starting 3 blocks before the original reads from column 0; the crop size itself is not
         * clamped.
         */
        fun cropDynamicTexture(dynamicTexture: DynamicTexture, originalRect: Rectangle, intersectedRect: Rectangle): DynamicTexture {
            val nativeImage = dynamicTexture.pixels!!

            // 원본 텍스처의 기준 좌표계로 변환
            val adjustedX = intersectedRect.x - originalRect.x
            val adjustedY = intersectedRect.y - originalRect.y


            // 잘라낼 텍스처의 크기
            val cropWidth = intersectedRect.width
            val cropHeight = intersectedRect.height

            // 원본 텍스처의 크기를 초과하지 않도록 시작 좌표 조정
            val clampedX = adjustedX.coerceIn(0, nativeImage.width)
            val clampedY = adjustedY.coerceIn(0, nativeImage.height)

            // 새로운 NativeImage 생성
            val croppedImage = NativeImage(cropWidth, cropHeight, false)

            // 원본에서 픽셀을 가져와 복사
            for (y in 0 until cropHeight) {
                for (x in 0 until cropWidth) {
                    val pixelColor = nativeImage.getPixelRGBA(clampedX + x, clampedY + y)
                    croppedImage.setPixelRGBA(x, y, pixelColor)
                }
            }

            // 새로운 DynamicTexture 반환
            return DynamicTexture(croppedImage)
        }



        /**
         * Places each texture at its rectangle's offset from the shared top-left corner, scaled by
         * pixelSize. The output covers the bounding box of all rectangles, and later list entries
         * overwrite earlier ones where they overlap. Each texture's pixel size must fit its scaled
         * rectangle inside that box.
         */
        fun mergeTextures(textures: List<Pair<Rectangle, DynamicTexture>>, pixelSize:Int): DynamicTexture {
            val minX = textures.minOf { it.first.x }
            val minY = textures.minOf { it.first.y }
            val maxX = textures.maxOf { it.first.x + it.first.width }
            val maxY = textures.maxOf { it.first.y + it.first.height }

            // 전체 이미지 크기 계산
            val totalWidth = (maxX - minX) * pixelSize
            val totalHeight = (maxY - minY) * pixelSize

            val mergedImage = NativeImage(totalWidth, totalHeight, false)

            // 각 텍스처를 하나의 이미지에 복사
            for ((coord, texture) in textures) {
                // The whole source image is copied, whatever its rectangle's size.
                val textureImage = texture.pixels!!

                // 병합할 시작 위치 설정
                val startX = (coord.x - minX) * pixelSize
                val startY = (coord.y - minY) * pixelSize

                // 원본에서 픽셀을 가져와 복사
                for (y in 0 until textureImage.height) {
                    for (x in 0 until textureImage.width) {
                        val pixel = textureImage.getPixelRGBA(x, y)
                        mergedImage.setPixelRGBA(startX + x, startY + y, pixel)
                    }
                }
            }

            return DynamicTexture(mergedImage)
        }

        /**
         * Same merge at one pixel per block: the bounding box of the rectangles sets the size, and
         * each texture's full image is copied at its offset.
         */
        fun mergeTextures(textures: List<Pair<Rectangle, DynamicTexture>>): DynamicTexture {
            val minX = textures.minOf { it.first.x }
            val minY = textures.minOf { it.first.y }
            val maxX = textures.maxOf { it.first.x + it.first.width }
            val maxY = textures.maxOf { it.first.y + it.first.height }

            // 전체 이미지 크기 계산
            val totalWidth = maxX - minX
            val totalHeight = maxY - minY

            val mergedImage = NativeImage(totalWidth, totalHeight, false)

            // 각 텍스처를 하나의 이미지에 복사
            for ((coord, texture) in textures) {
                val textureImage = texture.pixels!!

                // 병합할 시작 위치 설정
                val startX = coord.x - minX
                val startY = coord.y - minY

                // 원본에서 픽셀을 가져와 복사
                for (y in 0 until textureImage.height) {
                    for (x in 0 until textureImage.width) {
                        val pixel = textureImage.getPixelRGBA(x, y)
                        mergedImage.setPixelRGBA(startX + x, startY + y, pixel)
                    }
                }
            }

            return DynamicTexture(mergedImage)
        }

        /**
         * Mirrors a directory tree into destination recursively. A file is copied only when the
         * target is missing or their modification times differ. Files found only in destination
         * are left alone, and a source that is not a directory does nothing.
         */
        fun copyFolder(source: File, destination: File) {
            if (source.exists() && source.isDirectory) {
                if (!destination.exists()) {
                    destination.mkdirs()
                }

                source.listFiles()?.forEach { sourceFile ->
                    val targetFile = File(destination, sourceFile.name)
                    if (sourceFile.isDirectory) {
                        copyFolder(sourceFile, targetFile)
                    } else {
                        if (targetFile.exists()) {
                            if (sourceFile.lastModified() != targetFile.lastModified()) {
                                Files.copy(sourceFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
                                // Copying the source time onto the target makes the next run treat
                                // this file as unchanged and skip it.
                                targetFile.setLastModified(sourceFile.lastModified())
                            }
                        } else {
                            Files.copy(sourceFile.toPath(), targetFile.toPath())
                            targetFile.setLastModified(sourceFile.lastModified())
                        }
                    }
                }
            }
        }
        /**
         * Rewrites file to equal byteArray while touching only differing bytes. The common prefix
         * is read in 8 KiB blocks and any differing byte is written through a separate
         * random-access handle. The tail is then appended, or the file is truncated. A 10-byte
         * file and a 12-byte array compare 10 bytes and append 2. Opening in "rw" creates a
         * missing file, which then has length 0 and receives the whole array.
         */
        fun updateDifferences(file: File, byteArray: ByteArray): Boolean {
            RandomAccessFile(file, "rw").use { randomAccessFile ->
                val fileLength = file.length().toInt()
                // Only this shared prefix can be compared byte by byte; the length difference is
                // handled after the loop.
                val minSize = minOf(fileLength, byteArray.size)

                // 기존 파일을 읽어 바이트별로 비교
                FileInputStream(file).use { inputStream ->
                    var bytesRead: Int
                    var offset = 0
                    val buffer = ByteArray(8 * 1024)

                    while (offset < minSize) {
                        // Each read is capped at the remaining prefix so offset + i never indexes
                        // past byteArray.
                        bytesRead = inputStream.read(buffer, 0, minOf(buffer.size, minSize - offset))
                        if (bytesRead == -1) break

                        for (i in 0 until bytesRead) {
                            // 파일과 바이트 배열의 현재 바이트를 비교
                            val fileByte = buffer[i].toInt()
                            val byteArrayByte = byteArray[offset + i].toInt()

                            // 차이가 있을 경우 파일의 해당 위치 업데이트
                            if (fileByte != byteArrayByte) {
                                randomAccessFile.seek((offset + i).toLong()) // 파일 포인터를 차이가 난 위치로 이동
                                randomAccessFile.write(byteArrayByte) // 차이가 난 바이트 값을 업데이트
                            }
                        }
                        offset += bytesRead
                    }
                }

                // 남은 바이트 데이터를 파일에 추가
                if (byteArray.size > fileLength) {
                    randomAccessFile.seek(fileLength.toLong()) // 파일의 끝으로 포인터 이동
                    randomAccessFile.write(byteArray, fileLength, byteArray.size - fileLength)
                } else if (fileLength > byteArray.size) {
                    // 바이트 배열이 파일보다 작은 경우, 파일 크기를 줄임
                    randomAccessFile.setLength(byteArray.size.toLong())
                }
            }

            // The result is always true; failures surface as exceptions from the I/O calls.
            return true
        }



        /**
         * Scans the (2·radius+1)³ cube around the player, 125 positions for radius 2, in X, then
         * Y, then Z order. It returns the first match in that order, which need not be the closest
         * one.
         */
        fun findNearbyBlock(player: LocalPlayer, targetBlock: Block, radius: Int): BlockPos? {
            val level: Level = player.level()
            val playerPos = player.blockPosition()

            // 플레이어 주변 블록을 탐색
            for (x in -radius..radius) {
                for (y in -radius..radius) {
                    for (z in -radius..radius) {
                        val pos = playerPos.offset(x, y, z)
                        if (level.getBlockState(pos).block == targetBlock) {
                            return pos // 특정 블록을 찾으면 해당 위치 반환
                        }
                    }
                }
            }
            return null // 주변에 블록이 없을 경우 null 반환
        }

        /**
         * A null argument counts as absent: (null, 5) gives 5, and only two nulls give null.
         */
        fun minNullable(a: Int?, b: Int?): Int? {
            return when {
                a == null && b == null -> null
                a == null -> b
                b == null -> a
                else -> minOf(a, b)
            }
        }
        /**
         * Same rule as minNullable but picks the larger value.
         */
        fun maxNullable(a: Int?, b: Int?): Int? {
            return when {
                a == null && b == null -> null
                a == null -> b
                b == null -> a
                else -> maxOf(a, b)
            }
        }

        /**
         * Rounds to the closer power of two, and ties go up. 11 lies between 8 and 16 and gives 8
         * (3 < 5), while 12 is 4 from each and gives 16. Zero and negatives give 1.
         */
        fun nearestPowerOfTwo(n: Int): Int {
            if (n <= 0) return 1
            if (n and (n - 1) == 0) return n // 이미 2의 거듭제곱이면 그대로 반환

            val lower = Integer.highestOneBit(n)
            val upper = lower shl 1

            return if (n - lower < upper - n) lower else upper
        }
        /**
         * Smallest power of two, including fractions, that is at least input. 5 climbs 1→2→4→8 and
         * stays 8; 0.3 starts at 1, halves to 0.5, and stops because 0.25 < 0.3.
         */
        fun nearestDivisionByTwoAboveOrEqual(input: Float): Float {
            // Zero or negative input is returned unchanged, because no power of two can match it.
            if (input <= 0) return input

            var value = 1f
            while (value < input) {
                value *= 2f
            }
            while (value / 2f >= input) {
                value /= 2f
            }
            return value
        }

        /**
         * Maps GUI scale 1 to 2, 2 to 1, 3 to 0.5, and 4 to 0.25, halving for each step above 2.
         */
        fun normalizeWindowGuiScale(guiScale:Int):Float{
            if(guiScale==1) return 2f
            return 1f/(1 shl (guiScale-2))
        }
    }

    /**
     * Chunk lookup bound to one level and chunk source. A chunk in tempLoadChunk is returned
     * first; otherwise the request goes to chunkSource.
     */
    class GetLevelChunk(private val level:Level, private val chunkSource: ChunkSource){
        private val tempLoadChunk = mutableListOf<ChunkAccess>()

        fun getLevel() = level

        fun getChunkSource() = chunkSource

        /**
         * Matches on chunk position, so any block inside a chunk gives the same result.
         */
        fun get(blockPos: BlockPos):ChunkAccess?{
            val chunkPos = ChunkPos(blockPos)
            tempLoadChunk.forEach{ chunk->
                if (chunk.pos==chunkPos){
                    return chunk
                }
            }
            return getChunk(chunkPos, blockPos)
        }

        fun clear(){
        }

        /**
         * The true flag asks the chunk source for the chunk even if it is not yet loaded.
         */
        private fun getChunk(chunkPos: ChunkPos, blockPos: BlockPos):ChunkAccess?{
            return chunkSource.getChunk(chunkPos.x, chunkPos.z, true)
        }
    }

    /**
     * Nests commands under the mod id literal.
     */
    class CommandsHelper {
        companion object {
            /**
             * Wraps argumentBuilder in one literal per subMenuName entry, then in the mod id root.
             * For ["map","reset"] the tree is MODID → map → reset → argument; an empty array
             * attaches the argument straight to the root.
             */
            fun register(event: RegisterCommandsEvent, subMenuName: Array<String>, argumentBuilder: ArgumentBuilder<CommandSourceStack, *>) {
                var lastArgument = argumentBuilder
                // Built from the innermost entry outward, so the array order is the typed command
                // order.
                for(i in subMenuName.lastIndex downTo 0){
                    lastArgument = Commands.literal(subMenuName[i]).then(lastArgument)
                }
                val buildArgument: LiteralArgumentBuilder<CommandSourceStack> =
                    Commands.literal(RealtimeMap.MODID)
                        .then(lastArgument)

                event.dispatcher.register(buildArgument)
            }
        }
    }

    /**
     * HashSet that calls onModifiedCallback with itself after add, remove, clear, addAll,
     * removeAll or retainAll. The callback fires only when the call actually changed the contents,
     * so adding an existing element does not trigger it.
     */
    class ObservableHashSet<E>(private val onModifiedCallback: (ObservableHashSet<E>) -> Unit) : HashSet<E>() {

        override fun add(element: E): Boolean {
            val result = super.add(element)
            if (result) {
                onModifiedCallback(this)
            }
            return result
        }

        override fun remove(element: E): Boolean {
            val result = super.remove(element)
            if (result) {
                onModifiedCallback(this)
            }
            return result
        }

        /**
         * Clearing an already empty set is skipped, so no callback fires for it.
         */
        override fun clear() {
            if (isNotEmpty()) {
                super.clear()
                onModifiedCallback(this)
            }
        }

        override fun addAll(elements: Collection<E>): Boolean {
            val result = super.addAll(elements)
            if (result) {
                onModifiedCallback(this)
            }
            return result
        }

        override fun removeAll(elements: Collection<E>): Boolean {
            val result = super.removeAll(elements)
            if (result) {
                onModifiedCallback(this)
            }
            return result
        }

        override fun retainAll(elements: Collection<E>): Boolean {
            val result = super.retainAll(elements)
            if (result) {
                onModifiedCallback(this)
            }
            return result
        }
    }
}
