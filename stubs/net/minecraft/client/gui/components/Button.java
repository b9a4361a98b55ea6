// Stand-in for the host's net.minecraft.client.gui.components.Button (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.client.gui.components;

import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

public class Button extends AbstractWidget {
    private final OnPress onPress;

    /**
     * The narration factory is dropped and updateWidgetNarration adds nothing, whereas Minecraft's
     * button keeps the factory and narrates its message.
     */
    protected Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration createNarration) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static Builder builder(Component message, OnPress onPress) { return new Builder(message, onPress); }

    public void onPress() { onPress.onPress(this); }

    @Override
    public void onClick(double mouseX, double mouseY) { onPress(); }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Same keys as Minecraft (Enter, Space, keypad Enter), but no click sound is played.
        if (!active || !visible || keyCode != 257 && keyCode != 32 && keyCode != 335) return false;
        onPress();
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Flat rectangles stand in for Minecraft's button sprites, and a label wider than the
        // button is neither clipped nor scrolled.
        int x = getX(), y = getY();
        guiGraphics.fill(x, y, x + width, y + height, isFocused() ? 0xFFFFFFFF : 0xFF000000);
        guiGraphics.fill(x + 1, y + 1, x + width - 1, y + height - 1,
                !active ? 0xFF333333 : isMouseOver(mouseX, mouseY) ? 0xFF7A7A7A : 0xFF5A5A5A);
        Font font = Minecraft.getInstance().font;
        FormattedCharSequence text = FormattedCharSequence.of(getMessage().getString());
        guiGraphics.drawString(font, text, x + (width - font.width(text)) / 2, y + (height - 8) / 2, active ? 0xFFFFFF : 0xA0A0A0);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {}

    public interface OnPress { void onPress(Button button); }

    public interface CreateNarration { MutableComponent createNarrationMessage(Supplier<MutableComponent> defaultNarration); }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x, y, width = 150, height = 20;

        public Builder(Component message, OnPress onPress) { this.message = message; this.onPress = onPress; }

        public Builder bounds(int x, int y, int width, int height) {
            this.x = x; this.y = y; this.width = width; this.height = height;
            return this;
        }

        public Button build() { return new Button(x, y, width, height, message, onPress, narration -> narration.get()); }
    }
}
