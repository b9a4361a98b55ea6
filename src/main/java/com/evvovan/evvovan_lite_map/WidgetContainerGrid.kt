/*
 * Places child widgets in a grid with a fixed number of columns, filling each row in turn, and
 * forwards rendering and input to them. The width is fixed when the grid is built. updateLayout
 * recomputes the height whenever a child is added or removed or the grid moves. Clicks decide
 * which child has focus, and key and character input go only to that child.
 */
package com.evvovan.evvovan_lite_map

import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.AbstractWidget
import net.minecraft.client.gui.components.Renderable
import net.minecraft.client.gui.components.events.GuiEventListener
import net.minecraft.client.gui.narration.NarrationElementOutput
import net.minecraft.network.chat.Component

/**
 * The width is the cell widths plus the gaps between columns; for example, 3 columns of 50 with
 * spacing 4 give 158. Children are moved to their cell origins but never resized.
 */
class WidgetContainerGrid(
    private val cellWidth: Int,
    private val cellHeight: Int,
    private val horizontalSpacing: Int,
    private val verticalSpacing: Int,
    private val columns: Int
) : AbstractWidget(0, 0, cellWidth * columns + horizontalSpacing * (columns - 1), 0, Component.empty()), GuiEventListener, Renderable {

    private val children = mutableListOf<AbstractWidget>()
    private var focusedChild: GuiEventListener? = null

    fun addChild(widget: AbstractWidget) {
        children.add(widget)
        updateLayout()
    }

    fun removeChild(widget: AbstractWidget) {
        children.remove(widget)
        updateLayout()
    }

    override fun setX(x: Int) {
        super.setX(x)
        updateLayout()
    }

    override fun setY(y: Int) {
        super.setY(y)
        updateLayout()
    }

    private fun updateLayout() {
        var currentX = x
        var currentY = y
        var currentColumn = 0

        for (widget in children) {
            widget.setPosition(currentX, currentY)
            currentColumn++

            if (currentColumn >= columns) {
                currentColumn = 0
                currentX = x
                currentY += cellHeight + verticalSpacing
            } else {
                currentX += cellWidth + horizontalSpacing
            }
        }
        // Example with columns 3, cellHeight 20 and spacing 4: four children leave currentColumn
        // at 1 and currentY at y+24, giving a height of 44. Three children fill exactly one row
        // and end at column 0, giving 24, which includes the trailing spacing. With no children
        // the height is 0.
        height = if (currentColumn == 0) {
            currentY - y
        } else {
            currentY + cellHeight - y
        }
    }

    override fun renderWidget(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        for (child in children) {
            child.render(guiGraphics, mouseX, mouseY, partialTick)
        }
    }


    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // Focus is cleared before hit-testing, so a click that no child accepts leaves nothing
        // focused. The first child in insertion order that accepts the click wins.
        focusedChild?.setFocused(false)
        focusedChild = null
        for (child in children) {
            if (child.mouseClicked(mouseX, mouseY, button)) {
                child.setFocused(true)
                focusedChild = child
                return true
            }
        }
        return false
    }

    override fun mouseReleased(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // With a focused child, its answer is returned even when false. Every child is tried only
        // when nothing is focused.
        return focusedChild?.mouseReleased(mouseX, mouseY, button) ?: run {
            for (child in children) {
                if (child.mouseReleased(mouseX, mouseY, button)) {
                    return true
                }
            }
            false
        }
    }

    override fun mouseScrolled(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
        for (child in children) {
            if (child.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) {
                return true
            }
        }
        return false
    }

    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        return focusedChild?.keyPressed(keyCode, scanCode, modifiers) ?: false
    }

    override fun charTyped(chr: Char, modifiers: Int): Boolean {
        return focusedChild?.charTyped(chr, modifiers) ?: false
    }

    override fun updateWidgetNarration(narrationElementOutput: NarrationElementOutput) {}
}
