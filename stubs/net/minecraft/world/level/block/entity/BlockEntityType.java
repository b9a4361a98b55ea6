// Stand-in for the host's net.minecraft.world.level.block.entity.BlockEntityType (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.world.level.block.entity;

import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.piston.PistonMovingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Each type holds only a factory with no set of valid blocks, and PISTON always builds with air as
 * the moved state.
 */
public class BlockEntityType<T extends BlockEntity> {
    public static final BlockEntityType<ChestBlockEntity> CHEST = new BlockEntityType<>(ChestBlockEntity::new);
    public static final BlockEntityType<PistonMovingBlockEntity> PISTON = new BlockEntityType<>((pos, state) -> new PistonMovingBlockEntity(pos, state, Blocks.AIR.defaultBlockState()));
    private final BiFunction<BlockPos, BlockState, ? extends T> factory;

    public BlockEntityType(BiFunction<BlockPos, BlockState, ? extends T> factory) { this.factory = factory; }
    public T create(BlockPos pos, BlockState state) { return factory.apply(pos, state); }
}
