// Stand-in for the host's com.mojang.blaze3d.pipeline.RenderTarget (Mojang): only what evvovan_lite_map calls.
package com.mojang.blaze3d.pipeline;

public abstract class RenderTarget {
    protected int colorTextureId = -1;

    public int getColorTextureId() { return colorTextureId; }
    /**
     * These do nothing here, unlike Minecraft's, which drive the OpenGL framebuffer.
     */
    public void setClearColor(float r, float g, float b, float a) {}
    public void clear(boolean checkError) {}
    public void destroyBuffers() {}
    public void bindWrite(boolean setViewport) {}
    public void unbindWrite() {}
    public void bindRead() {}
    public void unbindRead() {}
}
