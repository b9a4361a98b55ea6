/*
 * Shows child widgets as a vertical list inside a fixed rectangle that scrolls with the mouse
 * wheel. Children are stacked with a 5-pixel margin and gap and shifted up by scrollAmount. They
 * are repositioned whenever a child is added or the wheel moves. Rendering clips to the rectangle,
 * skips children that lie wholly outside it, and then draws a scrollbar thumb. A click focuses the
 * first visible child that accepts it, and key and character input go only to that child.
 */
package com.evvovan.evvovan_lite_map

import com.mojang.blaze3d.systems.RenderSystem
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.AbstractWidget
import net.minecraft.client.gui.components.events.GuiEventListener
import net.minecraft.client.gui.narration.NarrationElementOutput
import net.minecraft.network.chat.Component
import kotlin.math.max

class WidgetContainerScroll(
    private val x: Int,
    private val y: Int,
    private val width: Int,
    private val height: Int
) : AbstractWidget(x, y, width, height, Component.empty()), GuiEventListener {

    private val children = mutableListOf<AbstractWidget>()
    private var focusedChild: GuiEventListener? = null
    private var scrollAmount = 0.0
    private val scrollSpeed = 10.0

    override fun renderWidget(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTicks: Float) {
        enableScissor(x, y, width, height)
        for (child in children) {
            if (isInView(child)) {
                child.render(guiGraphics, mouseX, mouseY, partialTicks)
            }
        }
        disableScissor()
        drawScrollbar(guiGraphics)
    }

    override fun updateWidgetNarration(narrationElementOutput: NarrationElementOutput) {

    }


    override fun mouseScrolled(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
        val maxScroll = maxScroll()
        // A positive scrollY lowers scrollAmount by 10 per unit, clamped to the range 0 to
        // maxScroll. The event is always reported as handled, even at a limit.
        scrollAmount = (scrollAmount - scrollY * scrollSpeed).coerceIn(0.0, maxScroll)
        updateChildPositions()
        return true
    }

    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        focusedChild?.setFocused(false)
        focusedChild = null
        for (child in children) {
            if (isInView(child) && child.mouseClicked(mouseX, mouseY, button)) {
                child.setFocused(true)
                focusedChild = child
                return true
            }
        }
        return false
    }

    override fun mouseReleased(mouseX: Double, mouseY: Double, button: Int): Boolean {
        return focusedChild?.mouseReleased(mouseX, mouseY, button) ?: super<AbstractWidget>.mouseReleased(mouseX, mouseY, button)
    }

    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        return focusedChild?.keyPressed(keyCode, scanCode, modifiers) ?: false
    }

    override fun charTyped(chr: Char, modifiers: Int): Boolean {
        return focusedChild?.charTyped(chr, modifiers) ?: false
    }

    fun addChild(widget: AbstractWidget) {
        children.add(widget)
        updateChildPositions()
    }

    private fun updateChildPositions() {
        // Each child's y is y + 5, plus the sum of height + 5 over the earlier children, minus the
        // truncated offset.
        val offsetY = scrollAmount.toInt()
        var currentY = y + 5
        for (child in children) {
            child.x = x + 5
            child.y = currentY - offsetY
            currentY += child.height + 5
        }
    }

    private fun isInView(widget: AbstractWidget): Boolean {
        // True when any part of the widget overlaps the rectangle vertically.
        return widget.y + widget.height > y && widget.y < y + height
    }

    private fun maxScroll(): Double {
        var contentHeight = 0
        for (child in children) {
            contentHeight += child.height + 5
        }
        // Content counts each child's height plus 5. For example, three children of height 20 give
        // 75, so a box 50 high scrolls at most 25.
        return max(0.0, (contentHeight - height).toDouble())
    }

    private fun drawScrollbar(guiGraphics: GuiGraphics) {
        var contentHeight = 0
        for (child in children) {
            contentHeight += child.height + 5
        }
        // This branch runs only when the content is taller than the box, which makes maxScroll
        // positive, so the ratio never divides by zero. Example: content 75 and height 50 give a
        // 33-pixel thumb that travels 17 pixels scaled by scrollAmount/25. The thumb is 4 pixels
        // wide and drawn after clipping ends.
        if (contentHeight > height) {
            val scrollbarHeight = (height.toFloat() / contentHeight * height).toInt()
            val scrollRatio = (scrollAmount / maxScroll()).toFloat()
            val scrollbarY = y + (height - scrollbarHeight) * scrollRatio
            guiGraphics.fill(x + width - 6, scrollbarY.toInt(), x + width - 2, (scrollbarY + scrollbarHeight).toInt(), 0xFFAAAAAA.toInt())
        }
    }

    private fun enableScissor(x: Int, y: Int, width: Int, height: Int) {
        val scaleFactor = RealtimeMap.MINECRAFT.window.guiScale
        val scissorX = (x * scaleFactor).toInt()
        // GUI coordinates are scaled to framebuffer pixels. y is flipped because the scissor box
        // is measured from the bottom of the window.
        val scissorY = (RealtimeMap.MINECRAFT.window.height - (y + height) * scaleFactor).toInt()
        val scissorWidth = (width * scaleFactor).toInt()
        val scissorHeight = (height * scaleFactor).toInt()
        RenderSystem.enableScissor(scissorX, scissorY, scissorWidth, scissorHeight)
    }

    private fun disableScissor() {
        RenderSystem.disableScissor()
    }
}
