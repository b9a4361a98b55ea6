// Stand-in for the host's net.minecraft.client.renderer.block.BlockModelShaper (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.client.renderer.block;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelShaper {
    public TextureAtlasSprite getTexture(BlockState state, Level level, BlockPos pos) {
        TextureAtlas atlas = (TextureAtlas) Minecraft.getInstance().getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS);
        ResourceLocation key = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        // Looks up the sprite named block/<block path>, not the model's particle texture that
        // Minecraft returns.
        return atlas.getSprite(ResourceLocation.fromNamespaceAndPath(key.getNamespace(), "block/" + key.getPath()));
    }
}
