// Stand-in for the host's net.minecraft.client.Options (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.client;

public class Options {
    public boolean hideGui;
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(8);

    public OptionInstance<Integer> renderDistance() { return renderDistance; }
}
