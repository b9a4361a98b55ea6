// Stand-in for the host's com.mojang.blaze3d.pipeline.TextureTarget (Mojang): only what evvovan_lite_map calls.
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    public TextureTarget(int width, int height, boolean useDepth, boolean clearError) {}
}
