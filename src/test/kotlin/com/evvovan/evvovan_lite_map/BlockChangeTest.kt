package com.evvovan.evvovan_lite_map

import example.ExampleHost
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.core.BlockPos
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.state.properties.BlockStateProperties
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.level.BlockEvent
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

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
        val grass = Session.columnPixels(column)
        ExampleHost.changeBlock(BlockPos(5, 64, -5), Blocks.STONE.defaultBlockState(), BlockEvent::EntityPlaceEvent)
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
        val tile = Session.tileAt(column)!!
        assertTrue(tile.getTempBlockPos { pos in it })
        assertTrue(TileTimer.isOnRunning(TileTimer.buildKeyBy(tile.rangeBlockPosCoordinates, Blocks.FIRE)))
        Session.tickUntil { Session.columnPixels(column) == setOf(0xFF2A8AD4.toInt()) }
        ExampleHost.changeBlock(pos, Blocks.AIR.defaultBlockState(), BlockEvent::BreakEvent)
        Session.tickUntil { Session.columnPixels(column) == grass && !TileTimer.isOnRunning(tile.rangeBlockPosCoordinates) }
    }

    @Test
    fun `flowing water marks the predicted columns of every tile it touches`() {
        val pos = BlockPos(7, 64, 3)
        val water = Blocks.WATER.defaultBlockState().setValue(BlockStateProperties.LEVEL, 1)
        val predicted = FluidMapping.predictAllFlowingBlock(level, pos, water.fluidState.amount) + pos
        predicted.forEach { Session.columnPixels(Coord2D(it)) }
        val tiles = predicted.map { Session.tileAt(Coord2D(it))!! }.toSet()
        assertTrue(tiles.size > 1)
        ExampleHost.changeBlock(pos, water, BlockEvent::FluidPlaceBlockEvent)
        for (tile in tiles) {
            assertTrue(tile.getTempBlockPos { it.containsAll(predicted) })
            assertTrue(TileTimer.isOnRunning(tile.rangeBlockPosCoordinates))
        }
        ExampleHost.changeBlock(pos, Blocks.AIR.defaultBlockState(), BlockEvent::BreakEvent)
    }

    @Test
    fun `a block event before the save folder is set changes nothing`() {
        val savePath = RealtimeMap.SAVE_PATH
        val player = RealtimeMap.MINECRAFT.player
        val column = Coord2D(-3, 5)
        Session.columnPixels(column)
        val tile = Session.tileAt(column)!!
        RealtimeMap.SAVE_PATH = null
        RealtimeMap.MINECRAFT.player = null
        try {
            NeoForge.EVENT_BUS.post(BlockEvent.BreakEvent(level, BlockPos(-3, 63, 5), Blocks.AIR.defaultBlockState()))
        } finally {
            RealtimeMap.SAVE_PATH = savePath
            RealtimeMap.MINECRAFT.player = player
        }
        assertFalse(tile.getUnloadedBlockPos { column in it })
    }
}
