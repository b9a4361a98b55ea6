// Stand-in for the host's net.minecraft.client.gui.components.Renderable (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;

public interface Renderable {
    void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick);
}
