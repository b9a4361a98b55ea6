// Stand-in for the host's com.mojang.blaze3d.pipeline.MainTarget (Mojang): only what evvovan_lite_map calls.
package com.mojang.blaze3d.pipeline;

public class MainTarget extends RenderTarget {
    public MainTarget(int width, int height) {}
}
