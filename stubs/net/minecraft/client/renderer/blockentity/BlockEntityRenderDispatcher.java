// Stand-in for the host's net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;

public class BlockEntityRenderDispatcher {
    // No block entity renderers are registered in the stand-in: nothing is drawn.
    public <E extends BlockEntity> boolean renderItem(E blockEntity, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        return false;
    }
}
