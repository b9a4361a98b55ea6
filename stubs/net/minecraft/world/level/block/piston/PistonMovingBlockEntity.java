// Stand-in for the host's net.minecraft.world.level.block.piston.PistonMovingBlockEntity (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.world.level.block.piston;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class PistonMovingBlockEntity extends BlockEntity {
    private final BlockState movedState;

    /**
     * Takes no direction, extending or source-piston arguments, unlike Minecraft's constructor.
     */
    public PistonMovingBlockEntity(BlockPos pos, BlockState state, BlockState movedState) { super(BlockEntityType.PISTON, pos, state); this.movedState = movedState; }
    public BlockState getMovedState() { return movedState; }
}
