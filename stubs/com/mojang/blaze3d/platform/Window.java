// Stand-in for the host's com.mojang.blaze3d.platform.Window (Mojang): only what evvovan_lite_map calls.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Arrays;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

public final class Window {
    private final int width, height, guiScale;
    private final BufferedImage canvas;

    /**
     * Size and GUI scale are fixed here and the window stays hidden, unlike Minecraft's, whose GUI
     * scale changes through setGuiScale.
     */
    public Window(int width, int height, int guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not be initialised (no display?)");
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        long handle = GLFW.glfwCreateWindow(width, height, "evvovan_lite_map host", 0L, 0L);
        if (handle == 0L) throw new IllegalStateException("GLFW could not create a window");
        GLFW.glfwMakeContextCurrent(handle);
        GL.createCapabilities();
        canvas = new BufferedImage(getGuiScaledWidth(), getGuiScaledHeight(), BufferedImage.TYPE_INT_ARGB);
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public double getGuiScale() { return guiScale; }
    public int getGuiScaledWidth() { return (width + guiScale - 1) / guiScale; }
    public int getGuiScaledHeight() { return (height + guiScale - 1) / guiScale; }

    public BufferedImage getCanvas() { return canvas; }

    public void clearCanvas() { Arrays.fill(((DataBufferInt) canvas.getRaster().getDataBuffer()).getData(), 0); }
}
