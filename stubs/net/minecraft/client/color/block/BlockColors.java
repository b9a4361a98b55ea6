// Stand-in for the host's net.minecraft.client.color.block.BlockColors (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.client.color.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

public class BlockColors {
    public int getColor(BlockState state, BlockAndTintGetter level, BlockPos pos, int tintIndex) {
        return state.getBlock().getTint();
    }
}
