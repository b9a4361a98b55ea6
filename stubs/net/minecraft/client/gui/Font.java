// Stand-in for the host's net.minecraft.client.gui.Font (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.client.gui;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public final int lineHeight = 9;
    /**
     * Widths come from an 8-point AWT sans-serif font, or 6 px per character when no AWT font is
     * usable, so they differ from Minecraft's own glyph widths.
     */
    final java.awt.Font awt = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 8);
    private final FontMetrics metrics;

    public Font() {
        FontMetrics m = null;
        try {
            Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
            m = g.getFontMetrics(awt);
            g.dispose();
        } catch (RuntimeException | Error noFonts) {
            // no usable AWT fonts: fall back to 6 px a char
        }
        metrics = m;
    }

    int width(String text) { return metrics != null ? metrics.stringWidth(text) : 6 * text.length(); }

    public int width(FormattedCharSequence text) { return width(text.text()); }

    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        String all = text instanceof Component c ? c.getString() : String.valueOf(text);
        List<FormattedCharSequence> lines = new ArrayList<>();
        if (all.isEmpty()) return lines;
        for (String paragraph : all.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                String joined = line.length() == 0 ? word : line + " " + word;
                if (width(joined) <= maxWidth) { line.setLength(0); line.append(joined); continue; }
                if (line.length() > 0) lines.add(FormattedCharSequence.of(line.toString()));
                line.setLength(0);
                for (char ch : word.toCharArray()) { // a word wider than a line is cut by characters
                    if (line.length() > 0 && width(line.toString() + ch) > maxWidth) {
                        lines.add(FormattedCharSequence.of(line.toString()));
                        line.setLength(0);
                    }
                    line.append(ch);
                }
            }
            lines.add(FormattedCharSequence.of(line.toString()));
        }
        return lines;
    }
}
