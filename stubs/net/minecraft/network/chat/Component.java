// Stand-in for the host's net.minecraft.network.chat.Component (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.network.chat;

public interface Component extends FormattedText {
    static MutableComponent literal(String text) {
        return MutableComponent.create(() -> text);
    }

    static MutableComponent empty() {
        return literal("");
    }

    ComponentContents getContents();
}
