// Stand-in for the host's net.minecraft.client.renderer.MultiBufferSource (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
    class BufferSource implements MultiBufferSource {
        public void endBatch() {}
    }
}
