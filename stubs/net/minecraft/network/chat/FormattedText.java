// Stand-in for the host's net.minecraft.network.chat.FormattedText (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();
}
