package com.evvovan.evvovan_lite_map

import example.ExampleHost
import java.io.File
import java.nio.file.Files
import net.minecraft.client.multiplayer.ClientLevel

// one game process for all tests: the example host booted once in a temporary game directory
object Session {
    /**
     * Created once per JVM; each login saves into saves/<world> below it.
     */
    val gameDir: File = Files.createTempDirectory("evvovan_lite_map").toFile()

    fun boot() = ExampleHost.boot(gameDir)

    // logs into a world and plays until the login closure has set the save folder and freed the render lock
    fun login(world: String, level: ClientLevel = ExampleHost.buildWorld()): ClientLevel {
        boot()
        ExampleHost.login(level, File(gameDir, "saves/$world"))
        // The lock must be held right after login, or the wait below would end at once without
        // proving the closure ran.
        check(RealtimeMap.MINIMAP_RENDER_LOCK.isHeldByCurrentThread)
        tickUntil { !RealtimeMap.MINIMAP_RENDER_LOCK.isHeldByCurrentThread }
        return level
    }

    /**
     * The condition is checked before each tick, so one already true returns without ticking.
     * Gives up with IllegalStateException after timeoutMillis.
     */
    fun tickUntil(timeoutMillis: Long = 30000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            ExampleHost.tick()
            Thread.sleep(20)
        }
    }

    fun tileAt(column: Coord2D): RenderMapTile.Data? = RenderRegistries.TILE_REGISTRIES.values
        .flatMap { it.values }.firstOrNull { it.rangeBlockPosCoordinates.contains(column.x, column.y) }

    // the 10x10 pixels of a column in its tile's texture, once the tile is built
    fun columnPixels(column: Coord2D): Set<Int> {
        var pixels = emptySet<Int>()
        tickUntil {
            val tile = tileAt(column)
            val texture = tile?.texture
            if (tile != null && texture != null) {
                // Ten pixels per block: column (12, 3) in a tile starting at (0, 0) covers x
                // 120..129, y 30..39.
                val x0 = (column.x - tile.rangeBlockPosCoordinates.x) * 10
                val y0 = (column.y - tile.rangeBlockPosCoordinates.y) * 10
                // the observer may close the texture meanwhile, rebuilding the tile from scratch: read again on the next tick
                pixels = try {
                    (0 until 100).map { texture.getPixelRGBA(x0 + it % 10, y0 + it / 10) }.toSet()
                } catch (e: IllegalStateException) { emptySet() }
            }
            // An empty set means not read yet, and a set of only BLANK_COLOR means not drawn yet;
            // both keep ticking.
            pixels.isNotEmpty() && pixels != setOf(RenderMapTile.Data.BLANK_COLOR)
        }
        return pixels
    }
}
