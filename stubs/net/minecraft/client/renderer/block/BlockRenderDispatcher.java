// Stand-in for the host's net.minecraft.client.renderer.block.BlockRenderDispatcher (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

public class BlockRenderDispatcher {
    /**
     * Draws nothing, unlike Minecraft, which renders the block's model.
     */
    public void renderSingleBlock(BlockState state, PoseStack pose, MultiBufferSource buffers, int light, int overlay,
                                  ModelData modelData, RenderType renderType) {}
}
