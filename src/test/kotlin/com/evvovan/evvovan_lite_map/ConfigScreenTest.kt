/*
 * Drives the mod's settings screen with simulated mouse, key and character input. It checks that
 * each edit reaches the config values, the saved TOML file and the applied MiniMapRenderer and
 * storage state. The screen is created by the config screen factory registered on the mod
 * container, with a previous screen for it to return to. Widgets are read from the screen's
 * private fields by reflection, so the names used here must match the screen's fields. A second
 * test checks how the widget containers lay out their children.
 */
package com.evvovan.evvovan_lite_map

import example.ExampleHost
import java.io.File
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.AbstractWidget
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.neoforged.neoforge.client.gui.IConfigScreenFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ConfigScreenTest {
    private lateinit var screen: Screen

    /**
     * Reads a private field of the current screen's class by name; the cast is unchecked, so a
     * wrong type fails only where the value is used.
     */
    private fun <T> widget(name: String): T =
        @Suppress("UNCHECKED_CAST")
        (screen.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(screen) as T)

    private fun click(x: Int, y: Int) {
        screen.mouseClicked(x.toDouble(), y.toDouble(), 0)
        screen.mouseReleased(x.toDouble(), y.toDouble(), 0)
    }

    /**
     * Clicks the centre of a widget, pressing and releasing at the same point.
     */
    private fun click(w: AbstractWidget) = click(w.x + w.width / 2, w.y + w.height / 2)

    private fun type(text: String) = text.forEach { screen.charTyped(it, 0) }

    private fun render() = screen.render(GuiGraphics(RealtimeMap.MINECRAFT), 0, 0, 0f)

    @Test
    fun `the settings screen edits every setting, drags the minimap, saves, applies and returns`() {
        Session.boot()
        RealtimeMapConfig.applyConfig()
        val minecraft = RealtimeMap.MINECRAFT
        val previous = object : Screen(Component.literal("Mods")) {}
        minecraft.setScreen(previous)
        val factory = ExampleHost.container.getCustomExtension(IConfigScreenFactory::class.java).get()
        minecraft.setScreen(factory.createScreen(ExampleHost.container, previous))
        screen = minecraft.screen!!
        // The screen is rendered before any input is sent, and again before the frame is read.
        render()

        click(widget<AbstractWidget>("mapSizeBase"))
        // The three presses of key 259 must remove the three digits of the default 100 that other
        // tests restore, because the saved value is exactly 120.
        repeat(3) { screen.keyPressed(259, 0, 0) }
        type("120")
        click(widget<AbstractWidget>("dataStorageMode"))
        // Focusing the key field and then pressing code 71 rebinds the expand key to that code,
        // which is checked later as 71.
        click(widget<AbstractWidget>("keyMiniMapExpand"))
        screen.keyPressed(71, 0, 0)
        click(widget<AbstractWidget>("arrowDirectionScaleIncrement"))
        // Letters typed into the numeric field are rejected, so the arrow scale stays at 0.0.
        type("abc")

        val scroll = widget<WidgetContainer.VerticalScroll>("scroll")
        // Clicking the last child of the scroll's last container makes the minimap frame visible.
        click((scroll.children.last() as WidgetContainer).children.last())
        render()
        val frame = widget<WidgetContainer.ImageDragWidget>("miniMapPosition").getData()
        assertTrue(frame.isVisible)
        // The press starts 10 pixels inside the frame's corner, then drags 100 pixels left and 50
        // down.
        val startX = frame.currentX + 10
        val startY = frame.currentY + 10
        screen.mouseClicked(startX.toDouble(), startY.toDouble(), 0)
        screen.mouseDragged(startX - 100.0, startY + 50.0, 0, -100.0, 50.0)
        screen.mouseReleased(startX - 100.0, startY + 50.0, 0)
        val draggedX = frame.currentX
        // The frame follows the drag: x drops by exactly 100, and y ends at 50, which holds only
        // if the frame started at y 0.
        assertEquals(startX - 110, draggedX)
        assertEquals(50, frame.currentY)
        click(5, 5) // outside the square: hides it again
        assertTrue(!frame.isVisible)

        click(screen.width / 2, screen.height - 20) // Done
        assertSame(previous, minecraft.screen)
        assertEquals(120, RealtimeMapConfig.mapSizeBase.get())
        assertEquals(0, RealtimeMapConfig.dataStorageMode.get())
        assertEquals(71, RealtimeMapConfig.keyMiniMapExpand.get())
        assertEquals(0.0, RealtimeMapConfig.arrowDirectionScaleIncrement.get())
        assertEquals(draggedX, RealtimeMapConfig.MiniMapDataFrame.miniMapPosX.get())
        assertEquals(50, RealtimeMapConfig.MiniMapDataFrame.miniMapPosY.get())
        // The file itself is read, so these checks show the values were written to disk and not
        // only held in memory.
        val saved = File(Session.gameDir, "config/evvovan_lite_map-common.toml").readText()
        assertTrue(saved.contains("mapSizeBase = 120") && saved.contains("miniMapExpand = 71"), saved)
        assertEquals(120, MiniMapRenderer.MAP_SIZE_BASE)
        assertEquals(71, MiniMapRenderer.KEY_EXPAND_MAP)
        assertInstanceOf(TileDataStorage.FileMode::class.java, RealtimeMap.TILE_DATA_STORAGE)
        assertEquals(draggedX, MiniMapRenderer.CONFIG_MINIMAP_POS.currentX)

        // Puts back the values that later tests expect (size 100, database mode, key 280, no saved
        // frame), then saves and applies them.
        RealtimeMapConfig.mapSizeBase.set(100)
        RealtimeMapConfig.dataStorageMode.set(1)
        RealtimeMapConfig.keyMiniMapExpand.set(280)
        RealtimeMapConfig.MiniMapDataFrame.frameWidth.set(0)
        RealtimeMapConfig.mapSizeBase.save()
        RealtimeMapConfig.applyConfig()
        minecraft.setScreen(null)
    }

    @Test
    fun `containers lay their children out again when moved and after a removal`() {
        // Three 20x10 cells placed at (100, 50) land at x steps of 25 and a y step of 12, two per
        // row, so the third cell wraps to the second row.
        val grid = WidgetContainerGrid(20, 10, 5, 2, 2)
        val cells = List(3) { WidgetContainer.Space(20, 10) }
        cells.forEach { grid.addChild(it) }
        grid.setPosition(100, 50)
        assertEquals(listOf(100 to 50, 125 to 50, 100 to 62), cells.map { it.x to it.y })

        val row = WidgetContainer.Horizontal(0, 0, 10)
        val (first, removed, added) = List(3) { WidgetContainer.Space(20, 10) }
        row.addChild(first)
        row.addChild(removed)
        // With the middle child removed, the added one sits at 30 (the first width of 20 plus
        // spacing of 10) and the row is 50 wide, so a removed child leaves no gap.
        row.removeChild(removed)
        row.addChild(added)
        assertEquals(30, added.x)
        assertEquals(50, row.width)
    }
}
