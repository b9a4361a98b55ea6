// Stand-in for the host's net.minecraft.network.chat.ComponentContents (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.network.chat;

public interface ComponentContents {
    // Host side: the plain text these contents stand for (the real PlainTextContents.text()).
    String text();
}
