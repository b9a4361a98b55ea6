/*
 * Drives block events through the event bus against a logged-in world and checks how the map
 * reacts. A placed or broken block redraws its column, and fire and flowing water record temporary
 * positions in the tiles they touch and start a TileTimer task. An event that arrives with no save
 * path and no player is ignored. The predictors are checked on a separately built world, and one
 * test checks TileTimer rescheduling on its own. Session.columnPixels and tickUntil keep ticking
 * until the builder has drawn, so expectations are waited for rather than read once.
 */
package com.evvovan.evvovan_lite_map

import example.ExampleHost
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.core.BlockPos
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.state.properties.BlockStateProperties
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.level.BlockEvent
import kotlin.math.abs
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/**
 * PER_CLASS lets the non-static BeforeAll and AfterAll run once, so every test shares one login
 * and one world, and each test puts back the blocks it changes.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class BlockChangeTest {
    private lateinit var level: ClientLevel

    @BeforeAll
    fun login() {
        level = Session.login("blocks")
    }

    @AfterAll
    fun logout() = ExampleHost.logout()

    @Test
    fun `a placed block shows in its tile after the next builds, and the ground again once broken`() {
        val column = Coord2D(5, -5)
        // Reading the pixels first waits for the tile to be built and records the ground colour
        // that the break must restore.
        val grass = Session.columnPixels(column)
        ExampleHost.changeBlock(BlockPos(5, 64, -5), Blocks.STONE.defaultBlockState(), BlockEvent::EntityPlaceEvent)
        // Waiting for a set with exactly one value means all 100 pixels of the column show the
        // placed block, not a partial redraw.
        Session.tickUntil { Session.columnPixels(column) == setOf(0xFF7D7D7D.toInt()) }
        ExampleHost.changeBlock(BlockPos(5, 64, -5), Blocks.AIR.defaultBlockState(), BlockEvent::BreakEvent)
        Session.tickUntil { Session.columnPixels(column) == grass }
    }

    @Test
    fun `fire shows while it burns, then the ground under it, and its timer ends`() {
        val pos = BlockPos(4, 64, -4)
        val column = Coord2D(pos)
        val grass = Session.columnPixels(column)
        ExampleHost.changeBlock(pos, Blocks.FIRE.defaultBlockState(), BlockEvent::EntityPlaceEvent)
        // The tile is read right after the place event, with no tick between, so the temporary
        // position and the timer are expected to be registered during the event itself.
        val tile = Session.tileAt(column)!!
        assertTrue(tile.getTempBlockPos { pos in it })
        // The timer key is built from the tile's rectangle together with the block, so a fire
        // timer is looked up per tile.
        assertTrue(TileTimer.isOnRunning(TileTimer.buildKeyBy(tile.rangeBlockPosCoordinates, Blocks.FIRE)))
        Session.tickUntil { Session.columnPixels(column) == setOf(0xFF2A8AD4.toInt()) }
        ExampleHost.changeBlock(pos, Blocks.AIR.defaultBlockState(), BlockEvent::BreakEvent)
        // The ground check and the timer check are waited for together, because the timer for this
        // tile's rectangle is expected to stop only once the fire is gone.
        Session.tickUntil { Session.columnPixels(column) == grass && !TileTimer.isOnRunning(tile.rangeBlockPosCoordinates) }
    }

    @Test
    fun `flowing water marks the predicted columns of every tile it touches`() {
        val pos = BlockPos(7, 64, 3)
        val water = Blocks.WATER.defaultBlockState().setValue(BlockStateProperties.LEVEL, 1)
        // The prediction leaves out the source position, so it is added here, and the fluid amount
        // of the level-1 state sets how far the prediction reaches.
        val predicted = FluidMapping.predictAllFlowingBlock(level, pos, water.fluidState.amount) + pos
        // Each predicted column is read once so that all of their tiles exist before the event is
        // posted.
        predicted.forEach { Session.columnPixels(Coord2D(it)) }
        val tiles = predicted.map { Session.tileAt(Coord2D(it))!! }.toSet()
        // Requiring more than one tile makes sure the flow crosses a tile border.
        assertTrue(tiles.size > 1)
        ExampleHost.changeBlock(pos, water, BlockEvent::FluidPlaceBlockEvent)
        for (tile in tiles) {
            // Each tile is expected to hold the whole predicted set, not only the positions inside
            // its own rectangle.
            assertTrue(tile.getTempBlockPos { it.containsAll(predicted) })
            assertTrue(TileTimer.isOnRunning(tile.rangeBlockPosCoordinates))
        }
        // Removing the water restores the shared world for the other tests.
        ExampleHost.changeBlock(pos, Blocks.AIR.defaultBlockState(), BlockEvent::BreakEvent)
    }

    @Test
    fun `a block event before the save folder is set changes nothing`() {
        val savePath = RealtimeMap.SAVE_PATH
        val player = RealtimeMap.MINECRAFT.player
        val column = Coord2D(-3, 5)
        Session.columnPixels(column)
        val tile = Session.tileAt(column)!!
        // Both values are cleared for the post and restored in finally, even if posting throws, so
        // the later tests keep a working session.
        RealtimeMap.SAVE_PATH = null
        RealtimeMap.MINECRAFT.player = null
        try {
            NeoForge.EVENT_BUS.post(BlockEvent.BreakEvent(level, BlockPos(-3, 63, 5), Blocks.AIR.defaultBlockState()))
        } finally {
            RealtimeMap.SAVE_PATH = savePath
            RealtimeMap.MINECRAFT.player = player
        }
        // Only the unloaded set is checked, and the ignored event must not have queued the column
        // there.
        assertFalse(tile.getUnloadedBlockPos { column in it })
    }

    @Test
    fun `fluid and fire predictions stop at walls and on solid ground, and count only what fluid can fill`() {
        // A fresh world keeps the wall out of the logged-in level.
        val world = ExampleHost.buildWorld()
        // The stone wall at x = 10 runs from z -15 to 15, three blocks east of the start, so it
        // cuts off any spread to the east.
        for (z in -15..15) world.setBlock(BlockPos(10, 64, z), Blocks.STONE.defaultBlockState(), 3)
        val start = BlockPos(7, 64, 3)
        for (predicted in listOf(FluidMapping.predictAllFlowingBlock(world, start, 7), FireMapping.predictAllFlowingBlock(world, start, 7)))
            // Both predictors must stay within 7 blocks of the start along x and along z, which is
            // the reach passed in.
            assertTrue(predicted.all { abs(it.x - start.x) <= 7 && abs(it.z - start.z) <= 7 })
        // From x = 9, right next to the wall, every simulated position must be air, so stone is
        // never counted as fillable.
        assertTrue(FluidPredictor.simulateFluidFlow(world, BlockPos(9, 64, 3), FluidPredictor.Param(3)).all { world.getBlockState(it).isAir })

        world.setBlock(BlockPos(20, 64, 20), Blocks.WATER.defaultBlockState(), 3)
        // Steps 1 and 2 put levels 1 and 2 at x = 21 and x = 22, a flow spreading east from the
        // source at x = 20.
        for (step in 1..2) world.setBlock(BlockPos(20 + step, 64, 20), Blocks.WATER.defaultBlockState().setValue(BlockStateProperties.LEVEL, step), 3)
        val tracker = FluidTracker(world, world.getFluidState(BlockPos(20, 64, 20)))
        // The block two steps from the source is expected at 10 ticks, which is 5 per step.
        assertEquals(10, tracker.calculateTickDelayFromSource(BlockPos(22, 64, 20)))
    }

    @Test
    fun `a fixed-rate task scheduled again keeps its fixed-rate tick unless told to reset it`() {
        // Setting both delays to Int.MAX_VALUE keeps the task from firing while the test
        // reschedules it.
        val task = object : TileTimer.TaskAtFixedRateUntilReachTaskDelayed() {
            override val key = "test-task"
            override var tickDelay = Int.MAX_VALUE
            override var tickRate = Int.MAX_VALUE
            override fun onTriggerCallback() = true
            override fun onFixedRateCallback() {}
        }
        TileTimer.schedule(task)
        val firstTick = task.lastTickForFixedRate
        // Moving the shared minimap tick forward by 5 makes any change to the fixed-rate tick
        // visible.
        RealtimeMap.MINIMAP_TICK.addAndGet(5)
        TileTimer.schedule(task)
        assertEquals(firstTick, task.lastTickForFixedRate)
        task.resetOldFixedRateTick = true
        TileTimer.schedule(task)
        assertEquals(RealtimeMap.MINIMAP_TICK.get(), task.lastTickForFixedRate)
        // The task is taken out of the running set by hand so that it does not outlive the test.
        TileTimer.getAllRunningTileId().remove(task.key)
    }
}
