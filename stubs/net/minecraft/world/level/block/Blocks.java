// Stand-in for the host's net.minecraft.world.level.block.Blocks (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.world.level.block;

import static net.minecraft.world.level.block.state.properties.BlockStateProperties.FACING;
import static net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING;
import static net.minecraft.world.level.block.state.properties.BlockStateProperties.WATERLOGGED;

import java.util.Set;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.material.Fluids;

public final class Blocks {
    public static final Block AIR = new Block("air", 0, -1, false);
    public static final Block STONE = new Block("stone", 0x7D7D7D, -1, true);
    public static final Block GRASS_BLOCK = new Block("grass_block", 0x939393, 0x91BD59, true);
    public static final Block DIRT = new Block("dirt", 0x866043, -1, true);
    public static final Block SAND = new Block("sand", 0xDBCFA3, -1, true);
    public static final Block WATER = new LiquidBlock("water", 0x9E9E9E, 0x3F76E4, Fluids.WATER);
    public static final Block LAVA = new LiquidBlock("lava", 0xCF5B13, -1, Fluids.LAVA);
    public static final Block OAK_LOG = new Block("oak_log", 0x6D5535, -1, true);
    /**
     * Only waterlogged here; Minecraft's oak leaves also have distance and persistent properties.
     */
    public static final Block OAK_LEAVES = new Block("oak_leaves", 0x8F8F8F, 0x48B518, false, Set.of(BlockTags.LEAVES), WATERLOGGED);
    /**
     * Minecraft's chest also has a type property (single, left, right), absent here.
     */
    public static final Block CHEST = new AbstractChestBlock<ChestBlockEntity>("chest", 0x9C6E2E, () -> BlockEntityType.CHEST, HORIZONTAL_FACING, WATERLOGGED) {};
    public static final Block PUMPKIN = new Block("pumpkin", 0xC6761C, -1, true);
    public static final Block FIRE = new BaseFireBlock("fire", 0xD48A2A, false) {};
    public static final Block HAY_BLOCK = new Block("hay_block", 0xA68B0C, -1, true);
    public static final Block BEACON = new Block("beacon", 0x76DDD7, -1, false);
    /**
     * Minecraft's pistons also have an extended property, absent here.
     */
    public static final Block PISTON = new Block("piston", 0x9B8760, -1, true, FACING);
    public static final Block STICKY_PISTON = new Block("sticky_piston", 0x8BA16D, -1, true, FACING);
    public static final Block PISTON_HEAD = new Block("piston_head", 0x9B8760, -1, false, FACING);
    public static final Block MOVING_PISTON = new Block("moving_piston", 0x707070, -1, false, FACING);
    public static final Block WATER_CAULDRON = new Block("water_cauldron", 0x4A494A, -1, false);
    public static final Block CHISELED_BOOKSHELF = new ChiseledBookShelfBlock("chiseled_bookshelf", 0xA88755, true, HORIZONTAL_FACING);
    public static final Block SCULK_SENSOR = new SculkSensorBlock("sculk_sensor", 0x0C4C5A, false, WATERLOGGED);
    public static final Block ENCHANTING_TABLE = new EnchantingTableBlock("enchanting_table", 0x6E2B2B, false);
    public static final Block LECTERN = new LecternBlock("lectern", 0xAE8A53, false, HORIZONTAL_FACING);
    public static final Block CAMPFIRE = new CampfireBlock("campfire", 0x6E5A36, false, HORIZONTAL_FACING, WATERLOGGED);
    public static final Block CARTOGRAPHY_TABLE = new CartographyTableBlock("cartography_table", 0x685643, true);
    public static final Block STONECUTTER = new StonecutterBlock("stonecutter", 0x7B7671, false, HORIZONTAL_FACING);
    public static final Block WHITE_BANNER = new AbstractBannerBlock("white_banner", 0xE9ECEC, false) {};
    public static final Block SKELETON_SKULL = new AbstractSkullBlock("skeleton_skull", 0xC8C8C8, false) {};
    public static final Block BELL = new BellBlock("bell", 0xFDD041, false, HORIZONTAL_FACING);
}
