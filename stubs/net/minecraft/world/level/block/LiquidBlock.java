// Stand-in for the host's net.minecraft.world.level.block.LiquidBlock (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;

public class LiquidBlock extends Block {
    private final FlowingFluid fluid;

    public LiquidBlock(String path, int mapColor, int tint, FlowingFluid fluid) { super(path, mapColor, tint, false, BlockStateProperties.LEVEL); this.fluid = fluid; }

    // LEVEL 0 is the source, 1..7 flow with amount 8-level, 8..15 fall with amount 8.
    @Override public FluidState getFluidState(BlockState state) {
        int level = state.getValue(BlockStateProperties.LEVEL);
        return level == 0 ? fluid.getSource(false) : fluid.getFlowing(level >= 8 ? 8 : 8 - level, level >= 8);
    }
}
