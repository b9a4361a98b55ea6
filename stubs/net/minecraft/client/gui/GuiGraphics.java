// Stand-in for the host's net.minecraft.client.gui.GuiGraphics (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayDeque;
import java.util.Deque;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/**
 * Paints at once onto the window's BufferedImage canvas with Java2D under the current pose
 * transform and top scissor rectangle, instead of sending geometry to Minecraft's GPU renderer.
 */
public class GuiGraphics {
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final Deque<Rectangle> scissor = new ArrayDeque<>();

    public GuiGraphics(Minecraft minecraft) { this.minecraft = minecraft; }

    public PoseStack pose() { return pose; }

    private Graphics2D graphics() {
        Graphics2D g = minecraft.getWindow().getCanvas().createGraphics();
        if (!scissor.isEmpty()) g.setClip(scissor.peek()); // GUI coordinates, not posed
        g.setTransform(pose.transform());
        return g;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) { fill(x1, y1, x2, y2, 0, color); }

    /**
     * The z argument is ignored here, while Minecraft uses it as the depth of the filled quad.
     */
    public void fill(int x1, int y1, int x2, int y2, int z, int color) {
        Graphics2D g = graphics();
        g.setColor(new Color(color, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
        g.dispose();
    }

    public void enableScissor(int minX, int minY, int maxX, int maxY) {
        Rectangle r = new Rectangle(minX, minY, Math.max(0, maxX - minX), Math.max(0, maxY - minY));
        if (!scissor.isEmpty()) r = r.intersection(scissor.peek());
        scissor.push(r.isEmpty() ? new Rectangle() : r);
    }

    public void disableScissor() { scissor.pop(); }

    public void blitInscribed(ResourceLocation texture, int x, int y, int boundsWidth, int boundsHeight, int rectWidth, int rectHeight) {
        int w = boundsWidth, h = boundsHeight;
        float ratio = (float) rectWidth / rectHeight;
        if ((float) boundsWidth / boundsHeight > ratio) { w = (int) (boundsHeight * ratio); x += (boundsWidth - w) / 2; }
        else { h = (int) (boundsWidth / ratio); y += (boundsHeight - h) / 2; }
        // Only a DynamicTexture that still has pixels is drawn here; any other texture draws
        // nothing, whereas Minecraft blits whatever texture the location names.
        if (!(minecraft.getTextureManager().getTexture(texture) instanceof DynamicTexture dynamic)) return;
        NativeImage pixels = dynamic.getPixels();
        if (pixels == null) return;
        int tw = pixels.getWidth();
        int[] abgr = pixels.getPixelsRGBA();
        draw(tw, pixels.getHeight(), (px, py) -> abgr[px + py * tw], x, y, w, h);
    }

    /**
     * blitOffset is ignored here, while Minecraft uses it as the depth of the blit.
     */
    public void blit(int x, int y, int blitOffset, int width, int height, TextureAtlasSprite sprite) {
        draw(sprite.contents().width(), sprite.contents().height(), (px, py) -> sprite.getPixelRGBA(0, px, py), x, y, width, height);
    }

    private interface Abgr { int at(int x, int y); }

    // Stretches a tw x th ABGR image over (x, y, w, h); only the source pixels that can land inside the clip are converted.
    private void draw(int tw, int th, Abgr source, int x, int y, int w, int h) {
        if (tw <= 0 || th <= 0 || w == 0 || h == 0) return;
        BufferedImage canvas = minecraft.getWindow().getCanvas();
        AffineTransform toCanvas = new AffineTransform(pose.transform());
        toCanvas.translate(x, y);
        toCanvas.scale((double) w / tw, (double) h / th);
        Rectangle visible = new Rectangle(canvas.getWidth(), canvas.getHeight());
        if (!scissor.isEmpty()) visible = visible.intersection(scissor.peek());
        if (visible.isEmpty()) return;
        Rectangle2D area;
        try {
            area = toCanvas.createInverse().createTransformedShape(visible).getBounds2D();
        } catch (NoninvertibleTransformException e) {
            return;
        }
        int x0 = Math.max(0, (int) Math.floor(area.getMinX())), y0 = Math.max(0, (int) Math.floor(area.getMinY()));
        int x1 = Math.min(tw, (int) Math.ceil(area.getMaxX())), y1 = Math.min(th, (int) Math.ceil(area.getMaxY()));
        if (x0 >= x1 || y0 >= y1) return;
        BufferedImage img = new BufferedImage(x1 - x0, y1 - y0, BufferedImage.TYPE_INT_ARGB);
        int[] argb = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
        for (int py = y0, i = 0; py < y1; py++)
            for (int px = x0; px < x1; px++) {
                int p = source.at(px, py); // 0xAABBGGRR -> 0xAARRGGBB
                argb[i++] = p & 0xFF00FF00 | (p & 0xFF) << 16 | p >> 16 & 0xFF;
            }
        toCanvas.translate(x0, y0);
        Graphics2D g = canvas.createGraphics();
        g.setClip(visible);
        g.drawImage(img, toCanvas, null);
        g.dispose();
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        int argb = (color & 0xFC000000) == 0 ? color | 0xFF000000 : color;
        Graphics2D g = graphics();
        g.setFont(font.awt);
        if (dropShadow) {
            g.setColor(new Color((argb & 0xFCFCFC) >> 2 | argb & 0xFF000000, true));
            g.drawString(text, x + 1, y + 8);
        }
        g.setColor(new Color(argb, true));
        g.drawString(text, x, y + 7);
        g.dispose();
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, text.text(), x, y, color, true);
    }
}
