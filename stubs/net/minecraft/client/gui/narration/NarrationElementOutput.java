// Stand-in for the host's net.minecraft.client.gui.narration.NarrationElementOutput (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {}
