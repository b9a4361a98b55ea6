// Stand-in for the host's net.minecraft.client.renderer.texture.TextureAtlasSprite (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite {
    private final ResourceLocation atlasLocation;
    private final SpriteContents contents;

    public TextureAtlasSprite(ResourceLocation atlasLocation, SpriteContents contents) {
        this.atlasLocation = atlasLocation;
        this.contents = contents;
    }

    public ResourceLocation atlasLocation() { return atlasLocation; }
    public SpriteContents contents() { return contents; }

    /**
     * Ignores frame, which Minecraft uses to choose an animation frame.
     */
    public int getPixelRGBA(int frame, int x, int y) { return contents.image.getPixelRGBA(x, y); }
}
