// Stand-in for the host's net.minecraft.client.renderer.ShaderInstance (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.client.renderer;

public class ShaderInstance {
    ShaderInstance() {}
}
