// Stand-in for the host's net.minecraft.world.level.block.AbstractChestBlock (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.world.level.block;

import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public abstract class AbstractChestBlock<E extends BlockEntity> extends Block {
    private final Supplier<BlockEntityType<? extends E>> blockEntityType;

    protected AbstractChestBlock(String path, int mapColor, Supplier<BlockEntityType<? extends E>> blockEntityType, Property<?>... properties) {
        super(path, mapColor, -1, false, properties);
        this.blockEntityType = blockEntityType;
    }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return blockEntityType.get().create(pos, state); }
}
