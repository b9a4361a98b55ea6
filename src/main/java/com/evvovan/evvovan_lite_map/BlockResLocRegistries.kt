/*
 * Maps blocks to handlers that decide how a traced block is drawn on the map, mostly by swapping
 * its resource location for an alias texture path or by switching it to block-entity rendering.
 * init fills two tables, one from block keys to registration ids and one from ids to handlers, and
 * getByBlocks resolves a block through both. Handlers built with simpleBuild receive a Data
 * holding the level, the traced block and the original location, and return it changed or null.
 * The piston handler first resolves moving pistons and piston heads to the block behind them, and
 * may hand off to that block's handler.
 */
package com.evvovan.evvovan_lite_map

import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.renderer.texture.TextureAtlasSprite
import net.minecraft.core.Direction
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.level.block.AbstractBannerBlock
import net.minecraft.world.level.block.AbstractChestBlock
import net.minecraft.world.level.block.AbstractSkullBlock
import net.minecraft.world.level.block.BellBlock
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.CampfireBlock
import net.minecraft.world.level.block.CartographyTableBlock
import net.minecraft.world.level.block.ChiseledBookShelfBlock
import net.minecraft.world.level.block.EnchantingTableBlock
import net.minecraft.world.level.block.LecternBlock
import net.minecraft.world.level.block.SculkSensorBlock
import net.minecraft.world.level.block.StonecutterBlock
import net.minecraft.world.level.block.piston.PistonMovingBlockEntity
import net.minecraft.world.level.block.state.properties.BlockStateProperties

class BlockResLocRegistries {
    /**
     * Mutable result handed to a handler callback: oriResLoc stays fixed, while aliasResLoc, the
     * render type, sprite and forced direction may be set by the callback.
     */
    class Data(
        val level: ClientLevel,
        val traceBlock: TraceBlock,
        val oriResLoc: ResourceLocation,
        var aliasResLoc: ResourceLocation? = null,
    ) {
        /**
         * Defaults to sprite rendering of this Data; the chest, banner, skull and bell handler
         * replaces it with block-entity rendering.
         */
        var renderBlockType: RenderMapBlock.Type = RenderMapBlock.RenderBlockSprite(this)
        var sprite: TextureAtlasSprite? = null
        var forceDirection: Direction? = null
    }

    /**
     * A null result means no Data was produced; the piston handler also returns null when the
     * block it hands off to has no handler.
     */
    interface TypeHandler {
        fun process(
            level: ClientLevel,
            traceBlock: TraceBlock,
            oriResLoc: ResourceLocation
        ): Data?

        companion object {
            // Wraps the callback; the callback may change the Data it receives and return it, or
            // return null.
            fun simpleBuild(transformCallback: (Data) -> Data?): TypeHandler {
                return SimpleTypeHandler(transformCallback)
            }

            // Keeps the original namespace and replaces only the path, e.g. oriResLoc
            // minecraft:pumpkin with newAliasPath block/pumpkin_top gives
            // minecraft:block/pumpkin_top.
            fun buildTransformAliasOnly(newAliasPath: String): TypeHandler {
                return simpleBuild {
                    it.aliasResLoc = ResourceLocation.fromNamespaceAndPath(it.oriResLoc.namespace, newAliasPath)
                    return@simpleBuild it
                }
            }
        }
    }

    companion object {
        /**
         * Unlike buildTransformAliasOnly, this alias always uses the minecraft namespace; it is
         * built on first use.
         */
        val GRASS_BLOCK_RESLOC by lazy { ResourceLocation.fromNamespaceAndPath("minecraft", "block/grass_block_top") }

        /**
         * Registration id to handler, one entry per register call, so several blocks can share one
         * handler.
         */
        private val HANDLER_MAPID = HashMap<Int, TypeHandler>()
        /**
         * Block key to registration id; a key registered again points to the newer id.
         */
        private val KEY_MAPID = HashMap<Any, Int>()
        private var REGISTRY_ID = 0

        /**
         * Must run before getByBlocks returns anything. The filterIsInstance calls scan
         * BuiltInRegistries.BLOCK when init runs, so only blocks registered by then get a handler.
         */
        fun init() {
            // 草方块
            register(TypeHandler.simpleBuild {
                it.aliasResLoc = GRASS_BLOCK_RESLOC
                return@simpleBuild it
            }, Blocks.GRASS_BLOCK)

            // 南瓜
            register(
                TypeHandler.buildTransformAliasOnly("block/pumpkin_top"),
                Blocks.PUMPKIN
            )

            // 活塞
            register(TypeHandler.simpleBuild {
                // Working copies that move to the block that decides the texture; it.traceBlock is
                // written only when handing off or when no result comes back.
                var pistonState = it.traceBlock.state
                var pistonPos = it.traceBlock.pos
                if (pistonState.block == Blocks.MOVING_PISTON) {
                    val movingPistonEntity = it.level.getBlockEntity(pistonPos)
                    if (movingPistonEntity is PistonMovingBlockEntity) {
                        // A moving piston that carries a non-piston block is mapped as that block.
                        if (listOf(
                                Blocks.STICKY_PISTON,
                                Blocks.PISTON,
                                Blocks.MOVING_PISTON,
                                Blocks.PISTON_HEAD,
                            ).contains(movingPistonEntity.movedState.block).not()
                        ) {
                            // The trace is rewritten to the moved block before the hand-off, so
                            // the caller sees it; the result is null if that block has no handler.
                            it.traceBlock.state = movingPistonEntity.movedState
                            it.traceBlock.pos = pistonPos
                            return@simpleBuild getByBlocks(movingPistonEntity.movedState.block)?.process(
                                it.level,
                                it.traceBlock,
                                BuiltInRegistries.BLOCK.getKey(
                                    movingPistonEntity.movedState.block
                                )
                            )
                        } else {
                            // A carried piston part is handled below from its moved state, at the
                            // moving piston's position.
                            pistonState = movingPistonEntity.movedState
                        }
                    }
                }
                // A head points away from its base, so stepping opposite to FACING reaches the
                // base, e.g. a head at y=64 facing UP reads the block at y=63.
                if (pistonState.block == Blocks.PISTON_HEAD) {
                    val facing = pistonState.getValue(BlockStateProperties.FACING).opposite
                    pistonPos = pistonPos.relative(facing)
                    pistonState = it.level.getBlockState(pistonPos)
                }
                // Only piston bases get an alias; anything else found, such as a head whose base
                // is gone, goes to that block's own handler.
                val findAlias = when (pistonState.block) {
                    Blocks.STICKY_PISTON -> "block/piston_top_sticky"
                    Blocks.PISTON -> "block/piston_top"
                    else -> null
                }
                if (findAlias != null) {
                    // e.g. a head at minecraft:piston_head whose base is a sticky piston gets
                    // minecraft:block/piston_top_sticky.
                    it.aliasResLoc = ResourceLocation.fromNamespaceAndPath(it.oriResLoc.namespace, findAlias)
                    return@simpleBuild it
                } else {
                    // The hand-off uses a separate TraceBlock holding the resolved position and
                    // state.
                    val copy = TraceBlock(pistonPos, pistonState)
                    val processedData =
                        getByBlocks(pistonState.block)?.process(
                            it.level,
                            copy,
                            BuiltInRegistries.BLOCK.getKey(pistonState.block)
                        )
                    // With no result, the caller's trace is moved to the resolved block so the
                    // caller still sees which block was found.
                    if (processedData == null) {
                        it.traceBlock.state = copy.state
                        it.traceBlock.pos = copy.pos
                    }
                    return@simpleBuild processedData
                }
            }, Blocks.STICKY_PISTON, Blocks.PISTON, Blocks.MOVING_PISTON, Blocks.PISTON_HEAD)

            // 干草块
            register(
                TypeHandler.buildTransformAliasOnly("block/hay_block_side"),
                Blocks.HAY_BLOCK
            )

            // 信标
            register(
                TypeHandler.buildTransformAliasOnly("block/beacon"),
                Blocks.BEACON
            )

            // 雕刻书架
            register(
                TypeHandler.buildTransformAliasOnly("block/chiseled_bookshelf_occupied"),
                *BuiltInRegistries.BLOCK.filterIsInstance<ChiseledBookShelfBlock>().toTypedArray()
            )

            // 幽匿感测体
            register(
                TypeHandler.buildTransformAliasOnly("block/sculk_sensor_top"),
                *BuiltInRegistries.BLOCK.filterIsInstance<SculkSensorBlock>().toTypedArray()
            )

            // 附魔台
            register(
                TypeHandler.buildTransformAliasOnly("block/enchanting_table_top"),
                *BuiltInRegistries.BLOCK.filterIsInstance<EnchantingTableBlock>().toTypedArray()
            )

            // 讲台
            register(
                TypeHandler.buildTransformAliasOnly("block/lectern_top"),
                *BuiltInRegistries.BLOCK.filterIsInstance<LecternBlock>().toTypedArray()
            )

            // 营火
            register(
                TypeHandler.buildTransformAliasOnly("block/campfire_log_lit"),
                *BuiltInRegistries.BLOCK.filterIsInstance<CampfireBlock>().toTypedArray()
            )

            // 制图台
            register(
                TypeHandler.buildTransformAliasOnly("block/cartography_table_top"),
                *BuiltInRegistries.BLOCK.filterIsInstance<CartographyTableBlock>().toTypedArray()
            )

            // 切石机
            register(
                TypeHandler.buildTransformAliasOnly("block/stonecutter_top"),
                *BuiltInRegistries.BLOCK.filterIsInstance<StonecutterBlock>().toTypedArray()
            )

            // 箱子、旗帜、头颅、钟：按方块实体渲染
            register(
                TypeHandler.simpleBuild {
                    // Swaps the default sprite render type for block-entity rendering; no alias is
                    // set.
                    it.renderBlockType = RenderMapBlock.RenderBlockEntity(it)
                    return@simpleBuild it
                },
                *BuiltInRegistries.BLOCK.filterIsInstance<AbstractChestBlock<*>>().toTypedArray(),
                *BuiltInRegistries.BLOCK.filterIsInstance<AbstractBannerBlock>().toTypedArray(),
                *BuiltInRegistries.BLOCK.filterIsInstance<AbstractSkullBlock>().toTypedArray(),
                *BuiltInRegistries.BLOCK.filterIsInstance<BellBlock>().toTypedArray(),
            )
        }

        /**
         * Two-step lookup, block to id and then id to handler; null when the block was never
         * registered.
         */
        fun getByBlocks(block: Block): TypeHandler? {
            return KEY_MAPID[block]?.let { HANDLER_MAPID[it] }
        }

        /**
         * Every key gets the same id, then the counter advances so the next call gets a fresh one;
         * e.g. the piston call maps all four piston blocks to one id.
         */
        private fun register(typeHandler: TypeHandler, vararg keys: Any) {
            HANDLER_MAPID[REGISTRY_ID] = typeHandler
            keys.forEach { KEY_MAPID[it] = REGISTRY_ID }
            REGISTRY_ID++
        }
    }


}
