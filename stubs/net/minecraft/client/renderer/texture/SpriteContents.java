// Stand-in for the host's net.minecraft.client.renderer.texture.SpriteContents (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class SpriteContents {
    final NativeImage image;

    public SpriteContents(NativeImage image) { this.image = image; }

    /**
     * Size is the whole image here, not one animation frame as in the game.
     */
    public int width() { return image.getWidth(); }
    public int height() { return image.getHeight(); }
}
