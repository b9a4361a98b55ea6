// Stand-in for the host's net.minecraft.client.renderer.RenderType (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.client.renderer;

public class RenderType {
    private static final RenderType GUI = new RenderType();

    private RenderType() {}

    public static RenderType gui() { return GUI; }
}
