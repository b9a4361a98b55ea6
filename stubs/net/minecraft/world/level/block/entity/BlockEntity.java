// Stand-in for the host's net.minecraft.world.level.block.entity.BlockEntity (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    private final BlockPos worldPosition;

    /**
     * The state argument is ignored, whereas Minecraft's BlockEntity keeps it as its block state.
     */
    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { this.type = type; this.worldPosition = pos; }
    public BlockEntityType<?> getType() { return type; }
    public BlockPos getBlockPos() { return worldPosition; }
}
