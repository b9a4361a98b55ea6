// Stand-in for the host's net.minecraft.util.FormattedCharSequence (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.util;

public interface FormattedCharSequence {
    static FormattedCharSequence of(String text) {
        return () -> text;
    }

    String text();
}
