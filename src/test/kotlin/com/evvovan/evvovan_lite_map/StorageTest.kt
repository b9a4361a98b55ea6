/*
 * Tests the two tile storages, the file mode and the SQLite database mode, selected by the same 0
 * and 1 that dataStorageMode uses. A full run logs in and lets the registry watchdog evict a tile
 * so that it is saved. It then logs out and in again to see the stored tile loaded instead of
 * traced. Other tests save a hand-made tile straight into a storage with ThreadWorks.NoThread.
 * They check that it loads back whole, that the database rewrites only changed columns, that a
 * tile without a texture is still stored, and that broken stored data is deleted.
 */
package com.evvovan.evvovan_lite_map

import com.mojang.blaze3d.platform.NativeImage
import example.ExampleHost
import java.awt.Rectangle
import java.io.File
import java.nio.file.Files
import java.sql.DriverManager
import javax.imageio.ImageIO
import net.minecraft.core.BlockPos
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.level.block.Blocks
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource

class StorageTest {
    private val stone = 0xFF7D7D7D.toInt()

    /**
     * Mode 0 gives file storage and any other mode gives the database.
     */
    private fun storage(mode: Int): TileDataStorage<*> = if (mode == 0) TileDataStorage.FileMode() else TileDataStorage.DBMode()

    private fun tile(): RenderMapTile.Data {
        Session.boot()
        // Each call points the save path at a new temporary folder, so every storage test starts
        // with nothing stored and the database holds a single row.
        RealtimeMap.SAVE_PATH = Files.createTempDirectory("tiles").toString()
        // The tile is a 16x16 area at (1000, 1000) in the overworld outdoor registry, far from any
        // column the map builder draws.
        return RenderMapTile.Data(ResourceLocation.fromNamespaceAndPath("minecraft", "overworld"), RenderMapTileOutDoor.TRACE_MODE, Rectangle(1000, 1000, 16, 16)).apply {
            getUnloadedBlockPos { it.add(Coord2D(1001, 1002)) }
            getTempBlockPos { it.add(BlockPos(1003, 64, 1004)) }
            isRequestedForUpdate = RenderMapTile.RequestUpdate.UNLOADED_BLOCKPOS_ONLY
            // 160 pixels is 16 columns of 10; the single green pixel at (3, 4) makes the texture
            // non-uniform, so a wrong texture shows up in the pixel comparison.
            texture = NativeImage(160, 160, false).also { it.fillRect(0, 0, 160, 160, stone); it.setPixelRGBA(3, 4, 0xFF00FF00.toInt()) }
        }
    }

    /**
     * Reads the named column of the first row in the tile table; with one saved tile, that row
     * belongs to it.
     */
    private fun dbRow(column: String): ByteArray? = DriverManager.getConnection("jdbc:sqlite:${RealtimeMap.SAVE_PATH}/minecraft-overworld_outdoor.db").use { c ->
        c.createStatement().executeQuery("SELECT $column FROM tile").let { if (it.next()) it.getBytes(1) else null }
    }

    /**
     * Updates every row with no condition, which here means only the test tile's row.
     */
    private fun dbSet(column: String, value: ByteArray) = DriverManager.getConnection("jdbc:sqlite:${RealtimeMap.SAVE_PATH}/minecraft-overworld_outdoor.db").use { c ->
        c.prepareStatement("UPDATE tile SET $column = ?").apply { setBytes(1, value) }.executeUpdate()
    }

    @ParameterizedTest
    @ValueSource(ints = [0, 1])
    fun `the cleaner and logout save the tiles, and the next login loads them instead of tracing again`(mode: Int) {
        val level = ExampleHost.buildWorld()
        level.setBlock(BlockPos(12, 63, 3), Blocks.STONE.defaultBlockState(), 3)
        RealtimeMapConfig.dataStorageMode.set(mode)
        try {
            // The world name includes the mode, so the two runs do not share saves.
            Session.login("keep$mode", level)
            val column = Coord2D(12, 3)
            assertEquals(setOf(stone), Session.columnPixels(column))
            val tileId = Session.tileAt(column)!!.rangeBlockPosCoordinates
            val regKey = RenderRegistries.RegistryKey(level.dimension().location(), RenderMapTileOutDoor.TRACE_MODE)
            // Each round moves the tick past the registry lifetime limit and runs the watchdog,
            // and the rounds repeat until the tile has left the registry.
            Session.tickUntil {
                // the observer rebuilds the player's tile now and then, which counts as an access
                RealtimeMap.MINIMAP_TICK.addAndGet(RenderRegistries.LIVETIME_REGISTRY_LIMIT_TICK + 1)
                RenderRegistries.watchDogCleanRuntimeRegistries()
                Session.tileAt(column) == null
            }
            // Eviction alone has stored the tile, before any logout.
            assertTrue(RealtimeMap.TILE_DATA_STORAGE.isTextureExists(regKey, tileId))
            ExampleHost.logout()
            assertTrue(RenderRegistries.TILE_REGISTRIES.isEmpty() && RenderRegistries.REGION_REGISTRIES.isEmpty())
            val name = CommonTools.rectangleToStringResLocPath(tileId)
            if (mode == 0) {
                // In file mode the texture is a PNG named from the tile's rectangle, and it is
                // read at the centre of the column's 10x10 block.
                val png = ImageIO.read(File(RealtimeMap.SAVE_PATH, "minecraft-overworld_outdoor/tile_texture/$name"))
                assertEquals(stone, png.getRGB((column.x - tileId.x) * 10 + 5, (column.y - tileId.y) * 10 + 5))
                assertTrue(File(RealtimeMap.SAVE_PATH, "minecraft-overworld_outdoor/tile_data/$name").isFile)
            } else {
                val wal = File(RealtimeMap.SAVE_PATH, "minecraft-overworld_outdoor.db-wal")
                // After logout the database's write-ahead log is empty or gone, so the rows are in
                // the main file.
                assertTrue(!wal.exists() || wal.length() == 0L)
                val ids = DriverManager.getConnection("jdbc:sqlite:${RealtimeMap.SAVE_PATH}/minecraft-overworld_outdoor.db").use { c ->
                    c.createStatement().executeQuery("SELECT id FROM tile").let { generateSequence { if (it.next()) it.getString(1) else null }.toList() }
                }
                // The tile's id appears exactly once, so the save at eviction and the save at
                // logout did not add a second row.
                assertTrue(name in ids && ids.size == ids.toSet().size)
            }

            // changed while away: the stored tile still shows the stone
            level.setBlock(BlockPos(12, 63, 3), Blocks.SAND.defaultBlockState(), 3)
            // Sand now lies under the column, yet stone is read, so the tile came from storage
            // rather than from tracing the world again.
            Session.login("keep$mode", level)
            assertEquals(setOf(stone), Session.columnPixels(column))
            ExampleHost.logout()
        } finally {
            RealtimeMapConfig.dataStorageMode.set(1)
        }
    }

    @ParameterizedTest
    @ValueSource(ints = [0, 1])
    fun `a saved tile loads back with its columns, temporary blocks, request and pixels`(mode: Int) {
        val data = tile()
        val storage = storage(mode)
        storage.save(data, ThreadWorks.NoThread())
        // The registry key and rectangle of the saved tile are enough to find it again.
        val loaded = storage.load(data.runTimeRegKey, data.rangeBlockPosCoordinates, ThreadWorks.NoThread())!!
        assertEquals(setOf(Coord2D(1001, 1002)), loaded.getUnloadedBlockPos { it.toSet() })
        assertEquals(setOf(BlockPos(1003, 64, 1004)), loaded.getTempBlockPos { it.toSet() })
        assertEquals(RenderMapTile.RequestUpdate.UNLOADED_BLOCKPOS_ONLY.value, loaded.isRequestedForUpdate?.value)
        assertArrayEquals(data.texture!!.getPixelsRGBA(), loaded.texture!!.getPixelsRGBA())
        storage.close(ThreadWorks.NoThread())
        RenderRegistries.clearTileRegistries()
    }

    @Test
    fun `the database rewrites only what changed since the last save`() {
        val data = tile()
        val storage = TileDataStorage.DBMode()
        storage.save(data, ThreadWorks.NoThread())
        val marker = byteArrayOf(7)
        // Both columns are overwritten directly in the database with a one-byte marker.
        dbSet("data", marker)
        dbSet("texture", marker)
        data.isModified = true
        // A save with only isModified set leaves the data column as the marker, so unchanged data
        // is not written again.
        storage.save(data, ThreadWorks.NoThread())
        assertArrayEquals(marker, dbRow("data"))
        data.getUnloadedBlockPos { it.add(Coord2D(1005, 1005)) }
        // Adding a column changes the data, which is now rewritten, while the unchanged texture
        // keeps the marker.
        storage.save(data, ThreadWorks.NoThread())
        assertFalse(marker.contentEquals(dbRow("data")))
        assertArrayEquals(marker, dbRow("texture"))
        storage.close(ThreadWorks.NoThread())
    }

    @Test
    fun `the database stores a changed tile that has no texture yet`() {
        val data = tile().apply { texture?.close(); texture = null }
        val storage = TileDataStorage.DBMode()
        // The save still creates the row, so the tile is found as existing.
        storage.save(data, ThreadWorks.NoThread())
        assertTrue(storage.isTextureExists(data.runTimeRegKey, data.rangeBlockPosCoordinates))
        storage.close(ThreadWorks.NoThread())
    }

    @ParameterizedTest
    @ValueSource(ints = [0, 1])
    fun `a broken stored tile is deleted so that it is traced again`(mode: Int) {
        val data = tile()
        val storage = storage(mode)
        storage.save(data, ThreadWorks.NoThread())
        val name = CommonTools.rectangleToStringResLocPath(data.rangeBlockPosCoordinates)
        val textureFile = File(RealtimeMap.SAVE_PATH, "minecraft-overworld_outdoor/tile_texture/$name")
        // File mode gets text in place of the PNG, and database mode gets three bytes in place of
        // the image.
        if (mode == 0) textureFile.writeText("broken") else dbSet("texture", byteArrayOf(1, 2, 3))
        // A broken texture loads as null instead of throwing.
        assertNull(storage.load(data.runTimeRegKey, data.rangeBlockPosCoordinates, ThreadWorks.NoThread())?.texture)
        // In file mode both of the tile's files are deleted, and in database mode its row is gone.
        if (mode == 0) assertFalse(textureFile.exists() || File(RealtimeMap.SAVE_PATH, "minecraft-overworld_outdoor/tile_data/$name").exists())
        else assertNull(dbRow("id"))
        // With nothing left stored, the tile counts as missing and is traced again.
        assertFalse(storage.isTextureExists(data.runTimeRegKey, data.rangeBlockPosCoordinates))
        storage.close(ThreadWorks.NoThread())
    }
}
