/*
 * Posts raw key events on the game bus and runs the evvovan_lite_map commands through the
 * dispatcher. It then checks the zoom, GUI scale, sizes and key bindings held by MiniMapRenderer
 * and, where a command saves, the config file. Each test starts from a booted session with the
 * config applied and the zoom at step 3. Tests that change config values restore the defaults and
 * apply them in finally blocks, so later tests see them.
 */
package com.evvovan.evvovan_lite_map

import com.mojang.brigadier.exceptions.CommandSyntaxException
import example.ExampleHost
import java.io.File
import net.minecraft.commands.CommandSourceStack
import net.neoforged.neoforge.client.event.InputEvent
import net.neoforged.neoforge.common.NeoForge
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class KeysAndCommandsTest {
    @BeforeEach
    fun setUp() {
        Session.boot()
        RealtimeMapConfig.applyConfig()
        MiniMapRenderer.setZoomLevel(3)
    }

    /**
     * Action 1 is what these tests use as a press; the zoom test shows that actions 0 and 2 change
     * nothing.
     */
    private fun press(key: Int, action: Int = 1) = NeoForge.EVENT_BUS.post(InputEvent.Key(key, 0, action, 0))

    /**
     * Each command gets a fresh source stack, so its successes and failures lists hold only that
     * command's messages.
     */
    private fun run(command: String) = CommandSourceStack().also { ExampleHost.runCommand("evvovan_lite_map $command", it) }

    @Test
    fun `zoom keys step the zoom from 1 to 6 on a press and no further`() {
        // From step 3, four presses of key 266 give steps 4, 5, 6 and 6, so the block pixel size
        // halves from 0.5 to 0.125 and then stays at step 6.
        val sizes = (1..4).map { press(266); MiniMapRenderer.PLAYER_MAP_BLOCKPIXEL_SIZE }
        assertEquals(listOf(0.5f, 0.25f, 0.125f, 0.125f), sizes)
        assertEquals(6, MiniMapRenderer.PLAYER_MAP_ZOOM_STEP)
        // Six presses of key 267 bring step 6 down to 1, where the size is 5.
        repeat(6) { press(267) }
        assertEquals(1, MiniMapRenderer.PLAYER_MAP_ZOOM_STEP)
        assertEquals(5f, MiniMapRenderer.PLAYER_MAP_BLOCKPIXEL_SIZE)
        press(266, action = 0)
        press(266, action = 2)
        // Key 65 has no binding here, so the step stays at 1.
        press(65)
        assertEquals(1, MiniMapRenderer.PLAYER_MAP_ZOOM_STEP)
    }

    @Test
    fun `the expand key raises the GUI scale by the increment and lowers it back`() {
        val step = MiniMapRenderer.MAP_GUI_SCALE_STEP
        // Code 280 is the expand key's default, which the other tests restore.
        press(280)
        assertTrue(MiniMapRenderer.PLAYER_EXPAND_MAP_GUI_ACTIVATED)
        assertEquals(step + 1, MiniMapRenderer.MAP_GUI_SCALE_STEP)
        // With the base step at 0 here, expanding by an increment of 1 gives a scale of 2, and
        // collapsing gives 1.
        assertEquals(2f, MiniMapRenderer.MAP_GUI_SCALE_FLOAT)
        press(280)
        assertFalse(MiniMapRenderer.PLAYER_EXPAND_MAP_GUI_ACTIVATED)
        assertEquals(step, MiniMapRenderer.MAP_GUI_SCALE_STEP)
        assertEquals(1f, MiniMapRenderer.MAP_GUI_SCALE_FLOAT)
    }

    @Test
    fun `an expand increment set while expanded applies at once and collapsing returns to the base scale`() {
        val step = MiniMapRenderer.MAP_GUI_SCALE_STEP
        try {
            press(280)
            // The new increment of 2 applies to the current expansion at once, without collapsing
            // first.
            run("setSize expandedModeIncrement 2")
            assertEquals(step + 2, MiniMapRenderer.MAP_GUI_SCALE_STEP)
            press(280)
            // Collapsing returns to the step from before the expansion.
            assertEquals(step, MiniMapRenderer.MAP_GUI_SCALE_STEP)
        } finally {
            RealtimeMapConfig.mapGUIScaleStepExpandIncrement.set(1)
            RealtimeMapConfig.mapGUIScaleStepExpandIncrement.save()
            RealtimeMapConfig.applyConfig()
        }
    }

    @Test
    fun `keys rebound in the settings act and the old ones no longer`() {
        // The config is changed before applyConfig, so the key is rebound only when the config is
        // applied.
        RealtimeMapConfig.keyMiniMapZoomOut.set(65)
        try {
            RealtimeMapConfig.applyConfig()
            press(266)
            // The old zoom-out code 266 no longer moves the step from 3.
            assertEquals(3, MiniMapRenderer.PLAYER_MAP_ZOOM_STEP)
            press(65)
            // The rebound code 65 raises the step by one, as key 266 did before.
            assertEquals(4, MiniMapRenderer.PLAYER_MAP_ZOOM_STEP)
        } finally {
            RealtimeMapConfig.keyMiniMapZoomOut.set(266)
            RealtimeMapConfig.applyConfig()
        }
    }

    @Test
    fun `setZoomLevel sets the zoom by step or by number and refuses a step outside 1 to 6 or a number not above 0`() {
        // Step 5 gives a block pixel size of 0.25, the same as pressing up to step 5.
        assertEquals(listOf("setZoomLevel (byStep) set to 5"), run("setZoomLevel byStep 5").successes)
        assertEquals(5, MiniMapRenderer.PLAYER_MAP_ZOOM_STEP)
        assertEquals(0.25f, MiniMapRenderer.PLAYER_MAP_BLOCKPIXEL_SIZE)
        val refused = run("setZoomLevel byStep 7")
        // A refused step leaves both the step and the size as they were.
        assertEquals(listOf("Error. The zoom level step values consist of 1 to 6"), refused.failures)
        assertTrue(refused.successes.isEmpty())
        assertEquals(5, MiniMapRenderer.PLAYER_MAP_ZOOM_STEP)
        assertEquals(0.25f, MiniMapRenderer.PLAYER_MAP_BLOCKPIXEL_SIZE)
        // A number sets the size to its inverse: 1 / 1.6 = 0.625.
        run("setZoomLevel byFloatingNumber 1.6")
        assertEquals(0.625f, MiniMapRenderer.PLAYER_MAP_BLOCKPIXEL_SIZE)
        // Zero is refused with a failure message rather than a syntax error, and the size stays at
        // 0.625.
        val zero = run("setZoomLevel byFloatingNumber 0")
        assertEquals(listOf("Error. The zoom level must be greater than 0"), zero.failures)
        assertTrue(zero.successes.isEmpty())
        assertEquals(0.625f, MiniMapRenderer.PLAYER_MAP_BLOCKPIXEL_SIZE)
    }

    @Test
    fun `setSize values are applied and saved in the config`() {
        try {
            assertEquals(listOf("scannerBase set to 120"), run("setSize scannerBase 120").successes)
            run("setSize minimizedModeScale 1")
            run("setSize expandedModeIncrement 2")
            run("setSize arrowDirectionScale 1.5")
            // Each setSize key maps to one renderer field: scannerBase, minimizedModeScale,
            // expandedModeIncrement and arrowDirectionScale, in the order asserted.
            assertEquals(120, MiniMapRenderer.MAP_SIZE_BASE)
            assertEquals(1, MiniMapRenderer.MAP_GUI_SCALE_STEP)
            assertEquals(2, MiniMapRenderer.PLAYER_EXPAND_MAP_GUI_SCALE_INCREMENT)
            assertEquals(1.5f, MiniMapRenderer.MAP_ARROW_DIRECTION_SCALE_INCREMENT)
            // Setting the in-memory value back to 100 and then reading the file proves that the
            // 120 came from disk.
            RealtimeMapConfig.mapSizeBase.set(100)
            RealtimeMapConfig.CLIENT_SPEC.acceptConfig(File(Session.gameDir, "config/evvovan_lite_map-common.toml").toPath())
            assertEquals(120, RealtimeMapConfig.mapSizeBase.get())
            assertEquals(1, RealtimeMapConfig.mapGUIScaleStep.get())
            assertEquals(2, RealtimeMapConfig.mapGUIScaleStepExpandIncrement.get())
            assertEquals(1.5, RealtimeMapConfig.arrowDirectionScaleIncrement.get())
        } finally {
            RealtimeMapConfig.mapSizeBase.set(100)
            RealtimeMapConfig.mapGUIScaleStep.set(0)
            RealtimeMapConfig.mapGUIScaleStepExpandIncrement.set(1)
            RealtimeMapConfig.arrowDirectionScaleIncrement.set(0.0)
            RealtimeMapConfig.mapSizeBase.save()
            RealtimeMapConfig.applyConfig()
        }
    }

    @Test
    fun `the dispatcher refuses an unknown word or a number where none fits and changes nothing`() {
        // A misspelled literal, a word in place of an integer, a decimal for an integer argument
        // and unknown subcommands all fail while parsing.
        for (command in listOf("setZoomLevel byStepp 2", "setZoomLevel byStep two", "setSize scannerBase 1.5", "clear var", "zoom"))
            assertThrows(CommandSyntaxException::class.java) { run(command) }
        // Step 3 and size 100 are the setUp and default values, so none of the refused commands
        // applied anything.
        assertEquals(3, MiniMapRenderer.PLAYER_MAP_ZOOM_STEP)
        assertEquals(100, MiniMapRenderer.MAP_SIZE_BASE)
    }
}
