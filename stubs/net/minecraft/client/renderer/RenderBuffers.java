// Stand-in for the host's net.minecraft.client.renderer.RenderBuffers (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.client.renderer;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();

    public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }
}
