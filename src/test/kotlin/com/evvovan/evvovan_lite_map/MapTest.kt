/*
 * Checks the map builder on a prepared world. It covers how a column's top block is drawn into its
 * tile texture and from there into its region texture, and how columns in an unloaded chunk wait
 * until the chunk loads. It also checks where the HUD draws the minimap square, and that clearing
 * the registries makes the map build again. Smaller helpers are tested on their own: the patch
 * image cache, block-entity capture, rectangle and size arithmetic, tinting and the region grid.
 * All tests share one login and read tiles through Session, which ticks until they are built.
 */
package com.evvovan.evvovan_lite_map

import com.mojang.blaze3d.platform.NativeImage
import example.ExampleHost
import java.awt.Rectangle
import java.io.File
import net.minecraft.client.renderer.texture.DynamicTexture
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.core.BlockPos
import net.minecraft.network.chat.Component
import net.minecraft.world.level.ChunkPos
import net.minecraft.world.level.block.Blocks
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MapTest {
    /**
     * The pixel expected for a column whose top block is stone; every stone check here compares
     * against it.
     */
    private val stone = 0xFF7D7D7D.toInt()
    private lateinit var level: ClientLevel

    @BeforeAll
    fun login() {
        level = ExampleHost.buildWorld()
        // A 5x5 stone floor at y 63 around the origin provides the columns several tests read.
        for (x in -2..2) for (z in -2..2) level.setBlock(BlockPos(x, 63, z), Blocks.STONE.defaultBlockState(), 3)
        level.setBlock(BlockPos(-10, 63, 20), Blocks.STONE.defaultBlockState(), 3)
        // Chunk (-1, 1) covers x -16 to -1 and z 16 to 31, so the stone at (-10, 63, 20) lies in a
        // chunk that is unloaded at login.
        level.unloadChunk(-1, 1)
        Session.login("map", level)
    }

    @AfterAll
    fun logout() = ExampleHost.logout()

    @Test
    fun `login creates the save folder, sets the save path and starts the builder`() {
        val saveDir = File(Session.gameDir, "saves/map/playerdata/evvovan_lite_map")
        assertTrue(saveDir.isDirectory)
        // The save path is expected to end in a slash.
        assertEquals(saveDir.absolutePath + "/", RealtimeMap.SAVE_PATH)
        assertEquals(3, MiniMapRenderer.PLAYER_MAP_ZOOM_STEP)
        // Waiting for the origin's tile shows that the builder runs after login.
        Session.tickUntil { Session.tileAt(Coord2D(0, 0)) != null }
    }

    @Test
    fun `the builder draws a column's top block into its tile and the tile into its region`() {
        val column = Coord2D(1, 1)
        // A column fills 10x10 pixels of its tile, so a single-colour set means the whole column
        // shows stone.
        assertEquals(setOf(stone), Session.columnPixels(column))
        val tile = Session.tileAt(column)!!.rangeBlockPosCoordinates
        Session.tickUntil {
            val region = RenderRegistries.REGION_REGISTRIES.values.flatMap { it.values }.firstOrNull { it.regionId.contains(tile) }
            // The pixel read is the centre of the column's 10x10 block; for a region starting at
            // (0, 0), column (1, 1) is read at pixel (15, 15).
            region?.miniMapBuffer?.pixels?.getPixelRGBA((column.x - region.regionId.x) * 10 + 5, (column.y - region.regionId.y) * 10 + 5) == stone
        }
    }

    @Test
    fun `a column in an unloaded chunk waits in its tile and is drawn once the chunk loads`() {
        val column = Coord2D(-10, 20)
        // The == true check waits both for the tile to exist and for the column to be queued in
        // it.
        Session.tickUntil { Session.tileAt(column)?.getUnloadedBlockPos { column in it } == true }
        level.loadChunk(-1, 1)
        // Loading the chunk must draw the stone and take the column out of the unloaded set.
        assertEquals(setOf(stone), Session.columnPixels(column))
        assertTrue(Session.tileAt(column)!!.getUnloadedBlockPos { column !in it })
    }

    @Test
    fun `the HUD draws the map inside the minimap square, and nothing over a screen or with the GUI hidden`() {
        Session.columnPixels(Coord2D(0, 0))
        val canvas = RealtimeMap.MINECRAFT.window.canvas
        val square = MiniMapRenderer.RUNTIME_MINIMAP_POS
        // Pixels are read at the square's centre and just outside its left and bottom edges.
        val centreX = square.currentX + square.imageWidth / 2 + 1
        val centreY = square.currentY + square.imageHeight / 2 + 1
        Session.tickUntil { canvas.getRGB(centreX, centreY) == stone }
        // With a base of 100 at scale 1, the square's left edge is 100 pixels from the canvas's
        // right edge.
        assertEquals(canvas.width - 100, square.currentX)
        // Nothing is drawn 2 pixels left of the square or 1 pixel below it.
        assertEquals(0, canvas.getRGB(square.currentX - 2, centreY))
        assertEquals(0, canvas.getRGB(centreX, square.currentY + square.imageHeight + 1))

        // With a screen open, the HUD draws nothing on the next tick.
        RealtimeMap.MINECRAFT.screen = object : Screen(Component.literal("Pause")) {}
        ExampleHost.tick()
        assertEquals(0, canvas.getRGB(centreX, centreY))
        RealtimeMap.MINECRAFT.screen = null
        // Hiding the GUI also stops the drawing, and showing it again brings the stone back.
        RealtimeMap.MINECRAFT.options.hideGui = true
        ExampleHost.tick()
        assertEquals(0, canvas.getRGB(centreX, centreY))
        RealtimeMap.MINECRAFT.options.hideGui = false
        ExampleHost.tick()
        assertEquals(stone, canvas.getRGB(centreX, centreY))
    }

    @Test
    fun `clear var registries empties the registries and the map builds again`() {
        val column = Coord2D(2, -2)
        Session.columnPixels(column)
        val tile = Session.tileAt(column)!!
        // The old regions are kept so the test can show that new objects replace them, not the
        // same ones refilled.
        val regions = RenderRegistries.REGION_REGISTRIES.values.flatMap { it.values }
        ExampleHost.runCommand("evvovan_lite_map clear var registries")
        assertTrue(RenderRegistries.TILE_REGISTRIES.values.none { tile in it.values })
        assertTrue(RenderRegistries.REGION_REGISTRIES.values.flatMap { it.values }.none { it in regions })
        assertEquals(setOf(stone), Session.columnPixels(column))
        // The rebuilt tile is a new object that shows the same stone.
        assertNotSame(tile, Session.tileAt(column))
    }

    @Test
    fun `a second patch image for a cached key is closed and its caller gets the first`() {
        val first = NativeImage(1, 1, false).apply { setPixelRGBA(0, 0, stone) }
        val second = NativeImage(1, 1, false)
        assertSame(first, RenderMapBlock.setCachePatchBlock("test-key", first))
        // A second image for the same key is closed and the first one returned, so a caller must
        // use the returned image, not its own.
        assertSame(first, RenderMapBlock.setCachePatchBlock("test-key", second))
        assertEquals(stone, RenderMapBlock.getCachePatchBlock("test-key")!!.getPixelRGBA(0, 0))
        // Reading a closed NativeImage throws IllegalStateException, which shows the second image
        // was closed.
        assertThrows(IllegalStateException::class.java) { second.getPixelRGBA(0, 0) }
        // The test clears the cache entry itself and closes the image that was kept.
        RenderMapBlock.cachePatchBlock.remove("test-key")!!.close()
    }

    @Test
    fun `a blank block-entity capture is not kept, so the block is captured again`() {
        Session.columnPixels(Coord2D(3, -5))
        // Once column (3, -5) has been built, no entry is kept under the chest's block-entity key.
        assertNull(RenderMapBlock.getCachePatchBlock("ent-${Blocks.CHEST.name}"))
    }

    @Test
    fun `a chunk's rectangle holds its 16x16 columns, sizes round to the power of two at or above, and the float tint scales each channel of the image's own layout`() {
        // Chunk (-1, 2) starts at block x -16 and z 32 and spans 16 columns each way.
        assertEquals(Rectangle(-16, 32, 16, 16), CommonTools.chunkToRectangle(ChunkPos(-1, 2)))
        // 3 rounds up to 4, 4 stays 4, 0.5 stays 0.5 and 0.6 rounds up to 1.
        assertEquals(listOf(4f, 4f, 0.5f, 1f), listOf(3f, 4f, 0.5f, 0.6f).map { CommonTools.nearestDivisionByTwoAboveOrEqual(it) })
        val image = NativeImage(1, 1, false).apply { setPixelRGBA(0, 0, 0xFF102030.toInt()) }
        // NativeImage stores pixels as ABGR, so the first tint factor, for red, acts on the low
        // byte: 0x30 times 0.5 is 0x18, and the other bytes are kept.
        TextureTools.applyTint(image, 0.5f, 1f, 1f, 1f, ThreadWorks.NoThread())
        assertEquals(0xFF102018.toInt(), image.getPixelRGBA(0, 0))
        image.close()
    }

    @Test
    fun `the region grid finds regions and their neighbours by position across a gap`() {
        // Three 1x1 regions at (0, 0), (2, 0) and (2, 1) leave column x 1 empty inside a 3x2 area.
        val regions = listOf(Rectangle(0, 0, 1, 1), Rectangle(2, 0, 1, 1), Rectangle(2, 1, 1, 1))
            .map { MiniMapRenderManager.Region(it, DynamicTexture(NativeImage(1, 1, false))) }
        val grid = RegionsRender(regions, Rectangle(0, 0, 3, 2))
        val second = grid.get(2, 0)!!
        assertSame(regions[1], second.region)
        // The region directly below (2, 0) is (2, 1).
        assertSame(regions[2], grid.bottom(second)?.region)
        // Left of (2, 0) lies the empty x 1, so no neighbour is found, even though a region exists
        // at x 0 beyond it.
        assertNull(grid.left(second))
        // The test closes the textures of the regions it made.
        regions.forEach { it.miniMapBuffer.close() }
    }
}
