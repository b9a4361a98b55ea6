// Stand-in for the host's net.minecraft.client.renderer.texture.DynamicTexture (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(NativeImage pixels) { this.pixels = pixels; }

    public NativeImage getPixels() { return pixels; }

    /**
     * Does nothing; Minecraft uploads the pixels to the GPU here.
     */
    public void upload() {}

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
    }
}
