// Stand-in for the host's net.minecraft.network.chat.MutableComponent (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.network.chat;

public class MutableComponent implements Component {
    private final ComponentContents contents;

    private MutableComponent(ComponentContents contents) { this.contents = contents; }
    public static MutableComponent create(ComponentContents contents) { return new MutableComponent(contents); }
    public ComponentContents getContents() { return contents; }
    public String getString() { return contents.text(); }

    /**
     * Returns only the plain text; Minecraft's MutableComponent.toString gives a debug form with
     * contents, siblings and style.
     */
    @Override
    public String toString() { return getString(); }
}
