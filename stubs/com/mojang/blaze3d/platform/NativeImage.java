// Stand-in for the host's com.mojang.blaze3d.platform.NativeImage (Mojang): only what evvovan_lite_map calls.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.function.IntUnaryOperator;
import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private final int width, height;
    private int[] pixels; // ABGR (0xAABBGGRR), row-major

    /**
     * useCalloc is ignored and pixels always start at zero, unlike Minecraft's, which leaves fresh
     * memory uninitialised when it is false.
     */
    public NativeImage(int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }

    private int[] px() {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        return pixels;
    }

    private int index(int x, int y) {
        if (x < 0 || x >= width || y < 0 || y >= height)
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        return x + y * width;
    }

    public int getPixelRGBA(int x, int y) { return px()[index(x, y)]; }
    public void setPixelRGBA(int x, int y, int abgr) { px()[index(x, y)] = abgr; }
    public int[] getPixelsRGBA() { return px(); }

    public void fillRect(int x, int y, int w, int h, int abgr) {
        for (int j = y; j < y + h; j++) for (int i = x; i < x + w; i++) setPixelRGBA(i, j, abgr);
    }

    public void applyToAllPixels(IntUnaryOperator op) {
        int[] p = px();
        for (int i = 0; i < p.length; i++) p[i] = op.applyAsInt(p[i]);
    }

    // ABGR <-> ARGB: swap the red and blue bytes
    private static int swapRB(int c) { return (c & 0xFF00FF00) | ((c & 0xFF) << 16) | ((c >>> 16) & 0xFF); }

    private BufferedImage toBuffered() {
        int[] p = px(), argb = new int[p.length];
        for (int i = 0; i < p.length; i++) argb[i] = swapRB(p[i]);
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, width, height, argb, 0, width);
        return img;
    }

    public byte[] asByteArray() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(toBuffered(), "png", out)) throw new IOException("No PNG writer");
        return out.toByteArray();
    }

    public void writeToFile(File file) throws IOException {
        if (!ImageIO.write(toBuffered(), "png", file)) throw new IOException("No PNG writer");
    }

    public static NativeImage read(byte[] bytes) throws IOException {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
        if (img == null) throw new IOException("Could not load image: not a supported image");
        NativeImage out = new NativeImage(img.getWidth(), img.getHeight(), false);
        img.getRGB(0, 0, out.width, out.height, out.pixels, 0, out.width);
        for (int i = 0; i < out.pixels.length; i++) out.pixels[i] = swapRB(out.pixels[i]);
        return out;
    }

    @Override
    public void close() { pixels = null; }
}
