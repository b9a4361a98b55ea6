/*
 * Boots the session, which loads the mod, and checks what loading registers. It expects one common
 * config file bound to RealtimeMapConfig.CLIENT_SPEC, a config screen factory, block sprites in
 * MiniMapRenderer and a renderer that hears the game bus. It also checks that a config reload
 * event on the mod bus pushes the settings into MiniMapRenderer and picks the storage mode. The
 * last test checks how the minimap's default position follows the map size and scale. Each test
 * restores the defaults and applies them again in finally.
 */
package com.evvovan.evvovan_lite_map

import example.ExampleHost
import net.minecraft.resources.ResourceLocation
import net.neoforged.fml.event.config.ModConfigEvent
import net.neoforged.neoforge.client.event.InputEvent
import net.neoforged.neoforge.client.gui.IConfigScreenFactory
import net.neoforged.neoforge.common.NeoForge
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LoadModTest {
    @Test
    fun `loading registers the config, the screen factory, a renderer on the game bus and the atlas sprites`() {
        Session.boot()
        // single() fails if the mod registered no config or more than one.
        val config = ExampleHost.container.configs.single()
        assertEquals("evvovan_lite_map-common.toml", config.fileName)
        assertSame(RealtimeMapConfig.CLIENT_SPEC, config.spec)
        assertTrue(ExampleHost.container.getCustomExtension(IConfigScreenFactory::class.java).isPresent)
        // Both sprite paths must be present in blockSprite after boot.
        assertNotNull(MiniMapRenderer.blockSprite[ResourceLocation.fromNamespaceAndPath("minecraft", "block/grass_block_top")])
        assertNotNull(MiniMapRenderer.blockSprite[ResourceLocation.fromNamespaceAndPath("minecraft", "block/stone")])
        // the MiniMapRenderer registered at client setup hears the game bus
        MiniMapRenderer.setZoomLevel(3)
        // The step rising from 3 to 4 shows that a listener handled the key posted on the game
        // bus.
        NeoForge.EVENT_BUS.post(InputEvent.Key(MiniMapRenderer.KEY_STEPUP_ZOOMLEVEL, 0, 1, 0))
        assertEquals(4, MiniMapRenderer.PLAYER_MAP_ZOOM_STEP)
        // Step 3 is put back for the other tests.
        MiniMapRenderer.setZoomLevel(3)
    }

    @Test
    fun `a config load applies every setting to MiniMapRenderer`() {
        Session.boot()
        RealtimeMapConfig.mapSizeBase.set(150)
        RealtimeMapConfig.mapGUIScaleStep.set(1)
        RealtimeMapConfig.arrowDirectionScaleIncrement.set(0.5)
        RealtimeMapConfig.mapExplorationRenderDistance.set(1)
        RealtimeMapConfig.dataStorageMode.set(0)
        RealtimeMapConfig.keyMiniMapExpand.set(70)
        try {
            // The Reloading event is posted on the mod bus, not the game bus, with the mod's only
            // config.
            ExampleHost.modBus.post(ModConfigEvent.Reloading(ExampleHost.container.configs.single()))
            assertEquals(150, MiniMapRenderer.MAP_SIZE_BASE)
            // A GUI scale step of 1 gives a scale of 2.
            assertEquals(2f, MiniMapRenderer.MAP_GUI_SCALE_FLOAT)
            assertEquals(0.5f, MiniMapRenderer.MAP_ARROW_DIRECTION_SCALE_INCREMENT)
            // A distance setting of 1 selects syncing with the game's render distance.
            assertEquals(MiniMapRenderer.ExplorationRenderDistance.SYNC_WITH_MINECRAFT_RENDER_DISTANCE, MiniMapRenderer.EXPLORATION_RENDER_DISTANCE.get())
            // Storage mode 0 selects file storage; the 1 set in finally gives back the database
            // mode checked after it.
            assertInstanceOf(TileDataStorage.FileMode::class.java, RealtimeMap.TILE_DATA_STORAGE)
            assertEquals(70, MiniMapRenderer.KEY_EXPAND_MAP)
        } finally {
            RealtimeMapConfig.mapSizeBase.set(100)
            RealtimeMapConfig.mapGUIScaleStep.set(0)
            RealtimeMapConfig.arrowDirectionScaleIncrement.set(0.0)
            RealtimeMapConfig.mapExplorationRenderDistance.set(0)
            RealtimeMapConfig.dataStorageMode.set(1)
            RealtimeMapConfig.keyMiniMapExpand.set(280)
            RealtimeMapConfig.applyConfig()
        }
        assertInstanceOf(TileDataStorage.DBMode::class.java, RealtimeMap.TILE_DATA_STORAGE)
    }

    @Test
    fun `the minimap stands in the top right corner until a frame is saved`() {
        Session.boot()
        RealtimeMapConfig.mapSizeBase.set(140)
        RealtimeMapConfig.mapGUIScaleStep.set(1)
        // A frame width of 0 stands for no saved frame, so applying the config computes the corner
        // position.
        RealtimeMapConfig.MiniMapDataFrame.frameWidth.set(0)
        try {
            RealtimeMapConfig.applyConfig()
            val guiWidth = RealtimeMap.MINECRAFT.window.guiScaledWidth
            // A base of 140 at scale 2 is 280 pixels wide, so the map's left edge sits 280 from
            // the right of the GUI width, at y 0.
            assertEquals(guiWidth - 280, RealtimeMapConfig.MiniMapDataFrame.miniMapPosX.get())
            assertEquals(0, RealtimeMapConfig.MiniMapDataFrame.miniMapPosY.get())
            assertEquals(guiWidth, MiniMapRenderer.CONFIG_MINIMAP_POS.frameWidth)
            assertEquals(guiWidth - 280, MiniMapRenderer.CONFIG_MINIMAP_POS.currentX)
            // a saved frame is kept
            RealtimeMapConfig.MiniMapDataFrame.miniMapPosX.set(20)
            // Once a frame has been computed, applying again keeps the x of 20 instead of moving
            // back to the corner.
            RealtimeMapConfig.applyConfig()
            assertEquals(20, MiniMapRenderer.CONFIG_MINIMAP_POS.currentX)
        } finally {
            RealtimeMapConfig.mapSizeBase.set(100)
            RealtimeMapConfig.mapGUIScaleStep.set(0)
            RealtimeMapConfig.MiniMapDataFrame.frameWidth.set(0)
            RealtimeMapConfig.applyConfig()
        }
    }
}
