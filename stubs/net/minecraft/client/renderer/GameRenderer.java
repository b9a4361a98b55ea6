// Stand-in for the host's net.minecraft.client.renderer.GameRenderer (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.client.renderer;

public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance();

    public static ShaderInstance getPositionColorShader() { return POSITION_COLOR; }
}
