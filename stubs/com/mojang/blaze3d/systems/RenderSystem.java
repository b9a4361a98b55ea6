// Stand-in for the host's com.mojang.blaze3d.systems.RenderSystem (Mojang): only what evvovan_lite_map calls.
package com.mojang.blaze3d.systems;

import java.nio.ByteBuffer;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Vector3f;

public final class RenderSystem {
    private RenderSystem() {}

    /**
     * Empty here: the buffer is left as it was, unlike Minecraft's, which reads OpenGL pixels.
     */
    public static void readPixels(int x, int y, int w, int h, int format, int type, ByteBuffer pixels) {}
    public static void setShaderColor(float r, float g, float b, float a) {}
    public static void setShaderLights(Vector3f light0, Vector3f light1) {}
    public static void clear(int mask, boolean checkError) {}
    public static void setShader(Supplier<ShaderInstance> shader) {}
    public static void bindTexture(int texture) {}
    public static void enableScissor(int x, int y, int w, int h) {}
    public static void disableScissor() {}
}
