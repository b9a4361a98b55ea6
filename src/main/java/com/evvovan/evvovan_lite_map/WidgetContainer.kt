/*
 * Builds a small Minecraft client GUI toolkit. It has layout containers that place child widgets
 * in a row, a column or a clipped scrolling column, and leaf widgets for wrapped text, text entry,
 * cycling options, key capture and a draggable image. Children are positioned when added and again
 * whenever updateLayout runs. That call recurses into nested containers, because moving a
 * container does not move its children. A mouse click first clears focus across the whole
 * container tree, then gives focus to the first child that accepts the click; keys and typed
 * characters go only to that focused child. The draggable image keeps its position and styling in
 * a static map keyed by id, so instances sharing an id share state, and it re-fits that state to
 * the window on every render.
 */
package com.evvovan.evvovan_lite_map

import com.mojang.blaze3d.systems.RenderSystem
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.AbstractWidget
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.components.Renderable
import net.minecraft.client.gui.components.Tooltip
import net.minecraft.client.gui.components.events.GuiEventListener
import net.minecraft.client.gui.narration.NarrationElementOutput
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.MutableComponent
import net.minecraft.resources.ResourceLocation
import net.minecraft.util.FormattedCharSequence
import org.lwjgl.glfw.GLFW
import kotlin.math.max

/**
 * Base for containers whose size starts at 0 by 0 and is set by subclasses. Base addChild only
 * appends, so a subclass that does not override it leaves new children wherever they already are.
 */
abstract class WidgetContainer(x: Int, y: Int) :
    AbstractWidget(x, y, 0, 0, Component.empty()),
    GuiEventListener,
    Renderable {

    /**
     * Order matters: it is the draw order, the click priority (the first child to accept wins) and
     * the layout order.
     */
    val children = mutableListOf<AbstractWidget>()
    /**
     * Child that accepted the last click. keyPressed and charTyped go only to it, and
     * mouseReleased goes only to it while it is set. clearAllFocused resets it.
     */
    protected var focusedChild: GuiEventListener? = null

    open fun addChild(widget: AbstractWidget) {
        this.children.add(widget)
    }

    /**
     * Removal triggers a full relayout so the remaining children close the gap. Removing a widget
     * that is not in the list still relayouts.
     */
    fun removeChild(widget: AbstractWidget) {
        this.children.remove(widget)
        updateLayout()
    }

    /**
     * Must recompute every child's position from the container's own x and y and recurse into
     * nested containers, since the base code never moves children itself.
     */
    abstract fun updateLayout()

    /**
     * Walks the whole subtree: TooltipExt children hide their tooltip and nested containers repeat
     * the walk, while other widget types are left unchanged. enableAllChildTooltip undoes this by
     * restoring each remembered tooltip.
     */
    fun disableAllChildTooltip() {
        children.forEach {
            if (it is TooltipExt) it.disableTooltip()
            if (it is WidgetContainer) it.disableAllChildTooltip()
        }
    }

    fun enableAllChildTooltip() {
        children.forEach {
            if (it is TooltipExt) it.enableTooltip()
            if (it is WidgetContainer) it.enableAllChildTooltip()
        }
    }

    override fun renderWidget(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        children.forEach { it.render(guiGraphics, mouseX, mouseY, partialTick) }
    }

    /**
     * Focus is cleared across the whole tree before dispatch, so a click that no child accepts
     * leaves nothing focused. Children are tried in list order, and the first that returns true
     * becomes the focused child.
     */
    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        clearAllFocused(this)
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
        // While a child is focused, only it sees the release, and its result is returned even when
        // false. The loop over all children runs only when nothing is focused.
        focusedChild?.let {
            return it.mouseReleased(mouseX, mouseY, button)
        }
        for (child in children) {
            if (child.mouseReleased(mouseX, mouseY, button)) {
                return true
            }
        }
        return false
    }

    /**
     * Scroll goes to each child in order until one accepts it; the container does no hit test of
     * its own.
     */
    override fun mouseScrolled(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
        for (child in children) {
            if (child.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) {
                return true
            }
        }
        return false
    }

    /**
     * With no focused child, keys are reported as unhandled.
     */
    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        return focusedChild?.keyPressed(keyCode, scanCode, modifiers) ?: false
    }

    override fun charTyped(chr: Char, modifiers: Int): Boolean {
        return focusedChild?.charTyped(chr, modifiers) ?: false
    }

    override fun updateWidgetNarration(narrationElementOutput: NarrationElementOutput) {}


    companion object {
        /**
         * Unfocuses this container's focused child and, for each nested container, its focused
         * child, recursing through all depths. A non-container child is unfocused only when it is
         * the recorded focusedChild.
         */
        fun clearAllFocused(container: WidgetContainer) {
            container.focusedChild?.setFocused(false)
            container.focusedChild = null
            for (child in container.children) {
                if (child is WidgetContainer) {
                    child.focusedChild?.setFocused(false)
                    child.focusedChild = null
                    clearAllFocused(child)
                }
            }
        }
    }

    /**
     * Lets containers hide and restore tooltips without losing them. Implementers remember the
     * last non-null tooltip in lastToolTip so enableTooltip can put it back.
     */
    interface TooltipExt {
        var lastToolTip: Tooltip?

        fun enableTooltip()
        fun disableTooltip()
    }

    /**
     * Non-interactive text block that wraps the string once, at construction, to the given width
     * and draws each line in white.
     */
    class MultiLineTextWidget(
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        text: String,
        val font: Font
    ) : AbstractWidget(x, y, width, height, Component.empty()) {

        /**
         * Height 0 here makes init size the widget to fit the wrapped lines.
         */
        constructor(
            width: Int,
            text: String,
            font: Font
        ) : this(0, 0, width, 0, text, font)

        constructor(
            width: Int,
            height: Int,
            text: String,
            font: Font
        ) : this(0, 0, width, height, text, font)

        /**
         * Computed once from the constructor width; changing width later does not rewrap.
         */
        private val textLines: List<FormattedCharSequence> = font.split(Component.literal(text), width)

        var isCenteredHorizontally = true

        var isCenteredVertically = false

        /**
         * Auto height: for example, 3 wrapped lines with a 9 pixel line height give a height of
         * 27. An explicit non-zero height is kept even if the text overflows it.
         */
        init {
            if (this.height == 0) {
                this.height = textLines.size * font.lineHeight
            }
        }

        override fun updateWidgetNarration(narrationElementOutput: NarrationElementOutput) {
        }

        override fun renderWidget(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
            val totalTextHeight = textLines.size * font.lineHeight

            // 计算垂直起始位置
            val verticalOffset = if (isCenteredVertically && height > totalTextHeight) {
                (height - totalTextHeight) / 2
            } else {
                0
            }

            // Example: a height of 40 with 27 pixels of text and vertical centering gives an
            // offset of 6 (integer division of 13 by 2). When the text is taller than the box, it
            // starts at the top.
            var startY = y + verticalOffset
            for (line in textLines) {
                val lineWidth = font.width(line)
                // 计算每行的水平位置
                val horizontalOffset = if (isCenteredHorizontally) {
                    (width - lineWidth) / 2
                } else {
                    0
                }
                // With horizontal centering, a 50 pixel line in a 120 pixel widget starts 35
                // pixels in.
                guiGraphics.drawString(font, line, x + horizontalOffset, startY, 0xFFFFFF)
                startY += font.lineHeight
            }
        }
    }

    /**
     * EditBox that reports focus changes through onFocused and supports tooltip toggling via
     * TooltipExt.
     */
    class EditBoxWidget(
        font: Font,
        width: Int,
        height: Int,
        message: Component
    ) : EditBox(font,  width,  height, message), TooltipExt {
        /**
         * Called after the base focus change with the new state, so the box is already focused or
         * unfocused when the callback runs.
         */
        var onFocused: ((Boolean) -> Unit)? = null
        override fun setFocused(pFocused: Boolean) {
            super.setFocused(pFocused)
            onFocused?.invoke(pFocused)
        }

        /**
         * The setTooltip override keeps a copy of every non-null tooltip, and setting null leaves
         * the copy in place. Example: setTooltip(A), then disableTooltip, then enableTooltip ends
         * with A shown.
         */
        override var lastToolTip: Tooltip? = null
        override fun setTooltip(tooltip: Tooltip?) {
            super.setTooltip(tooltip)
            if (tooltip != null) lastToolTip = tooltip
        }

        /**
         * Does nothing if a tooltip is already showing, so it never replaces a tooltip set in the
         * meantime.
         */
        override fun enableTooltip() {
            if (tooltip != null) return
            setTooltip(lastToolTip)
        }

        /**
         * No-op when already hidden, so calling it twice does not overwrite lastToolTip with null.
         */
        override fun disableTooltip() {
            if (tooltip == null) return
            lastToolTip = tooltip
            setTooltip(null)
        }
    }

    /**
     * Button that cycles through listOption on each press. It shows the selected label and a
     * tooltip that combines the fixed description with the option's own text. listOption must be
     * non-empty: with no preselected option, first() throws on an empty list.
     */
    class ButtonOptions<T>(
        width: Int,
        height: Int,
        private val listOption: List<Option<T>>,
        pSelectedOption: Option<T>?,
        private var toolTips: Component
    ) : Button(
        0, 0, width, height, toolTips, {}, { MutableComponent.create(toolTips.contents) }
    ), TooltipExt {
        class Option<T>(val label: String, val toolTips: String, val value: T)

        var selectedOption: Option<T>
        var switchIndex: Int

        // The button message is replaced by the selected label right away. A preselected option
        // not found in the list gets switchIndex 0 from indexOf's -1, so the first press selects
        // the second entry, and the label shows the outside option until then.
        init {
            selectedOption = pSelectedOption ?: listOption.first()
            switchIndex = listOption.indexOf(selectedOption).coerceAtLeast(0)
            this.message = Component.literal(selectedOption.label)
            this.tooltip = Tooltip.create(join(toolTips, selectedOption))
        }

        // Tooltip text is the description, a blank line, then the option text; for example, "Mode"
        // and "Fast" become "Mode\n\nFast". Only the plain string of the description is used, so
        // its styling is dropped.
        private fun join(description: Component, option: Option<T>) = Component.literal(description.string + "\n\n" + option.toolTips)

        // Advances and wraps: with 3 options, the index goes 0, 1, 2, 0. Message and tooltip are
        // rebuilt on each press through the overridden setTooltip, so a press also shows a tooltip
        // again after disableTooltip.
        override fun onPress() {
            switchIndex++

            if (switchIndex == listOption.size) {
                switchIndex = 0
            }

            selectedOption = listOption[switchIndex]

            this.message = Component.literal(selectedOption.label)
            this.tooltip = Tooltip.create(join(toolTips, selectedOption))
        }

        override var lastToolTip: Tooltip? = null
        override fun setTooltip(tooltip: Tooltip?) {
            super.setTooltip(tooltip)
            if (tooltip != null) lastToolTip = tooltip
        }

        override fun enableTooltip() {
            if (tooltip != null) return
            setTooltip(lastToolTip)
        }

        override fun disableTooltip() {
            if (tooltip == null) return
            lastToolTip = tooltip
            setTooltip(null)
        }
    }

    /**
     * Button that captures one key: pressing it starts listening, and the next key press becomes
     * value and is reported to onKeyChanged. The label is only the initial message and the
     * narration text, because renderWidget replaces the message every frame.
     */
    class KeyInputWidget(
        width: Int,
        height: Int,
        private val label: Component,
        private val onKeyChanged: (Int) -> Unit
    ) : Button(
        0, 0, width, height, label, {}, { MutableComponent.create(label.contents) }
    ){
        // True between a press of the button and the next key press; while true, the button shows
        // a prompt.
        private var listening = false

        // -1 means no key and displays as "None". Assigning a value from outside also cancels
        // listening.
        var value: Int = -1
            set(value) {
                listening = false
                field = value
            }

        // A second press before any key cancels listening without changing value.
        override fun onPress() {
            listening = !listening
        }


        // Rebuilding the message each frame keeps the text in step with listening and value
        // without extra update calls.
        override fun renderWidget(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTicks: Float) {
            val displayText = if (listening) {
                "Press a key..."
            } else {
                getKeyName(value)
            }
            this.message = Component.literal(displayText)
            super.renderWidget(guiGraphics, mouseX, mouseY, partialTicks)
        }

        // Names for keys that have no printable name from GLFW; consulted only after
        // glfwGetKeyName gives null.
        val specialKeys = hashMapOf(
            GLFW.GLFW_KEY_F1 to "F1", GLFW.GLFW_KEY_F2 to "F2", GLFW.GLFW_KEY_F3 to "F3",
            GLFW.GLFW_KEY_F4 to "F4", GLFW.GLFW_KEY_F5 to "F5", GLFW.GLFW_KEY_F6 to "F6",
            GLFW.GLFW_KEY_F7 to "F7", GLFW.GLFW_KEY_F8 to "F8", GLFW.GLFW_KEY_F9 to "F9",
            GLFW.GLFW_KEY_F10 to "F10", GLFW.GLFW_KEY_F11 to "F11", GLFW.GLFW_KEY_F12 to "F12",

            GLFW.GLFW_KEY_PAGE_UP to "PageUp", GLFW.GLFW_KEY_PAGE_DOWN to "PageDown",
            GLFW.GLFW_KEY_HOME to "Home", GLFW.GLFW_KEY_END to "End",

            GLFW.GLFW_KEY_INSERT to "Insert", GLFW.GLFW_KEY_DELETE to "Delete",

            GLFW.GLFW_KEY_UP to "UpArrow", GLFW.GLFW_KEY_DOWN to "DownArrow",
            GLFW.GLFW_KEY_LEFT to "LeftArrow", GLFW.GLFW_KEY_RIGHT to "RightArrow",

            GLFW.GLFW_KEY_LEFT_SHIFT to "LeftShift", GLFW.GLFW_KEY_RIGHT_SHIFT to "RightShift",
            GLFW.GLFW_KEY_LEFT_CONTROL to "LeftCtrl", GLFW.GLFW_KEY_RIGHT_CONTROL to "RightCtrl",
            GLFW.GLFW_KEY_LEFT_ALT to "LeftAlt", GLFW.GLFW_KEY_RIGHT_ALT to "RightAlt",
            GLFW.GLFW_KEY_CAPS_LOCK to "CapsLock", GLFW.GLFW_KEY_TAB to "Tab",

            GLFW.GLFW_KEY_ENTER to "Enter", GLFW.GLFW_KEY_BACKSPACE to "Backspace",
            GLFW.GLFW_KEY_ESCAPE to "Escape", GLFW.GLFW_KEY_SPACE to "Space",

            GLFW.GLFW_KEY_PRINT_SCREEN to "PrintScreen", GLFW.GLFW_KEY_SCROLL_LOCK to "ScrollLock",
            GLFW.GLFW_KEY_PAUSE to "Pause", GLFW.GLFW_KEY_NUM_LOCK to "NumLock",

            GLFW.GLFW_KEY_KP_0 to "Numpad0", GLFW.GLFW_KEY_KP_1 to "Numpad1",
            GLFW.GLFW_KEY_KP_2 to "Numpad2", GLFW.GLFW_KEY_KP_3 to "Numpad3",
            GLFW.GLFW_KEY_KP_4 to "Numpad4", GLFW.GLFW_KEY_KP_5 to "Numpad5",
            GLFW.GLFW_KEY_KP_6 to "Numpad6", GLFW.GLFW_KEY_KP_7 to "Numpad7",
            GLFW.GLFW_KEY_KP_8 to "Numpad8", GLFW.GLFW_KEY_KP_9 to "Numpad9",
            GLFW.GLFW_KEY_KP_DECIMAL to "NumpadDecimal", GLFW.GLFW_KEY_KP_DIVIDE to "NumpadDivide",
            GLFW.GLFW_KEY_KP_MULTIPLY to "NumpadMultiply", GLFW.GLFW_KEY_KP_SUBTRACT to "NumpadSubtract",
            GLFW.GLFW_KEY_KP_ADD to "NumpadAdd", GLFW.GLFW_KEY_KP_ENTER to "NumpadEnter",
            GLFW.GLFW_KEY_KP_EQUAL to "NumpadEqual",

            GLFW.GLFW_KEY_LEFT_SUPER to "LeftWindows", GLFW.GLFW_KEY_RIGHT_SUPER to "RightWindows",
            GLFW.GLFW_KEY_MENU to "Menu"
        )

        // Lookup order: -1 gives "None", then the layout-dependent name GLFW gives printable keys,
        // then specialKeys, then a fallback such as "Key 999" for codes found in neither.
        private fun getKeyName(keyCode: Int): String {
            return when {
                keyCode == -1 -> "None"
                else -> GLFW.glfwGetKeyName(keyCode, 0)
                    ?: specialKeys[keyCode]
                    ?: "Key $keyCode"
            }
        }

        // Only consumes keys while listening; otherwise it returns false so the key reaches other
        // handlers.
        override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
            if (listening) {
                value = keyCode
                listening = false
                onKeyChanged(value)
                return true
            }
            return false
        }

        public override fun updateWidgetNarration(narrationElementOutput: NarrationElementOutput) {
        }
    }

    /**
     * Shows an image inside a frame the size of the scaled window and lets the left mouse button
     * drag it. All mutable state lives in a DataFrame fetched by id from lastParam on every call,
     * not in the widget. renderMode decides how the position adjusts on resize and how it is
     * limited while dragging.
     */
    class ImageDragWidget(
        private val id: String,
        private val image: ResourceLocation,
        private val imageWidth: Int,
        private val imageHeight: Int,
        private val renderMode: RenderMode
    ) : AbstractWidget(0, 0, 0, 0, Component.empty()) {

        companion object {
            /**
             * Static and keyed by id, so state outlives the widget. A new widget with the same id
             * resumes the old position, size and styling until clear removes the entry.
             */
            val lastParam = HashMap<String, DataFrame>()
        }

        /**
         * When set, a click outside the image calls it and counts as handled; when null, such
         * clicks fall through.
         */
        var onClickOutsideImage: (() -> Unit)? = null

        /**
         * imageWidth and imageHeight set the drawn size. adjustPos overwrites frameWidth and
         * frameHeight with the scaled window size. currentX and currentY are the image offset
         * inside the frame, and frameX and frameY are the frame origin on screen.
         */
        data class DataFrame(var imageWidth: Int, var imageHeight: Int, var frameWidth: Int, var frameHeight: Int) {
            var frameX = 0
            var frameY = 0
            var currentX = 0
            var currentY = 0
            var isDragging = false
            var dragStartX = 0.0
            var dragStartY = 0.0
            /**
             * Sizes seen at the last adjustment. HUDMode compares them with the current sizes to
             * detect a change and to measure the old margins.
             */
            var lastFrameWidth = frameWidth
            var lastFrameHeight = frameHeight
            var lastImageWidth = imageWidth
            var lastImageHeight = imageHeight
            var backgroundColor: Int? = null
            var coverUpColor: Int? = null
            var zIndex: Float = 1f
            var isVisible: Boolean = true
            var isFocused: Boolean = true
            var focusColor = -1
            var focusLineWeight: Int = 1
            var isClickable: Boolean = true
        }

        /**
         * Strategy for where the image sits: adjustPos runs before each render and after each
         * setDataFrame, and adjustBasedOnMouseDrag runs on each drag event.
         */
        interface RenderMode {
            fun adjustPos(data: DataFrame, anchorRef: DataFrame? = null)
            fun adjustBasedOnMouseDrag(data: DataFrame, relativeX: Double, relativeY: Double)
        }

        /**
         * Position scales with the window, and dragging has no bounds, so the image can be moved
         * partly or fully out of the frame.
         */
        class FreeMode: RenderMode {
            override fun adjustPos(data: DataFrame, anchorRef: DataFrame?) {
                val currentWindow = RealtimeMap.MINECRAFT.window
                val newFrameWidth = currentWindow.guiScaledWidth
                val newFrameHeight = currentWindow.guiScaledHeight

                // A resize is seen one call late: one call only stores the new window size in
                // frameWidth, and the next finds it differs from lastFrameWidth. Example:
                // lastFrameWidth is 400 and the window is now 800. The first call sets frameWidth
                // to 800; the second scales currentX from 50 to 100 and records 800.
                if (data.frameWidth != data.lastFrameWidth || data.frameHeight != data.lastFrameHeight) {
                    // coerceAtLeast(1) avoids dividing by zero when a last size is zero.
                    val widthRatio = newFrameWidth.toDouble() / data.lastFrameWidth.coerceAtLeast(1)
                    val heightRatio = newFrameHeight.toDouble() / data.lastFrameHeight.coerceAtLeast(1)

                    data.currentX = (data.currentX * widthRatio).toInt()
                    data.currentY = (data.currentY * heightRatio).toInt()

                    data.lastFrameWidth = newFrameWidth
                    data.lastFrameHeight = newFrameHeight
                }

                data.frameWidth = newFrameWidth
                data.frameHeight = newFrameHeight
            }

            /**
             * dragStartX and dragStartY hold the grab point inside the image, so the image corner
             * follows the cursor at the offset it was grabbed with.
             */
            override fun adjustBasedOnMouseDrag(data: DataFrame, relativeX: Double, relativeY: Double) {
                data.currentX = (relativeX - data.dragStartX).toInt()
                data.currentY = (relativeY - data.dragStartY).toInt()
            }
        }

        /**
         * Keeps the image attached to the nearer edge of the frame on each axis when the window or
         * image size changes, and clamps dragging inside the frame.
         */
        class HUDMode: RenderMode {
            override fun adjustPos(data: DataFrame, anchorRef: DataFrame?) {
                val currentWindow = RealtimeMap.MINECRAFT.window
                val newFrameWidth = currentWindow.guiScaledWidth
                val newFrameHeight = currentWindow.guiScaledHeight

                // Runs on a frame change (seen one call late, as in FreeMode) or when imageWidth
                // or imageHeight was changed, for example through setDataFrame.
                if (
                    data.frameWidth != data.lastFrameWidth
                    || data.frameHeight != data.lastFrameHeight
                    || data.imageWidth != data.lastImageWidth
                    || data.imageHeight != data.lastImageHeight
                ) {
                    // Without an anchor, the margins come from the last sizes. Both margins on an
                    // axis are scaled by the same image ratio, so for a positive ratio the
                    // comparison picks the same side the raw margins would.
                    if (anchorRef == null) {
                        val bottomMargin = data.currentY
                        val topMargin = (data.lastFrameHeight - (data.currentY + data.lastImageHeight))
                        val leftMargin = data.currentX
                        val rightMargin = (data.lastFrameWidth - (data.currentX + data.lastImageWidth))

                        val scaledBottomMargin = bottomMargin * (data.imageHeight.toDouble() / data.lastImageHeight.coerceAtLeast(1))
                        val scaledTopMargin = topMargin * (data.imageHeight.toDouble() / data.lastImageHeight.coerceAtLeast(1))
                        val scaledLeftMargin = leftMargin * (data.imageWidth.toDouble() / data.lastImageWidth.coerceAtLeast(1))
                        val scaledRightMargin = rightMargin * (data.imageWidth.toDouble() / data.lastImageWidth.coerceAtLeast(1))

                        // Near the origin, currentX is kept; otherwise the far-side gap is kept.
                        // Example: last frame 400, image 100 and currentX 280 give gaps of 280 and
                        // 20, so a new frame of 800 gives currentX 800 - 100 - 20 = 680.
                        data.currentX = if (scaledLeftMargin <= scaledRightMargin) {
                            data.currentX
                        } else {
                            newFrameWidth - data.imageWidth - (data.lastFrameWidth - (data.currentX + data.lastImageWidth))
                        }

                        data.currentY = if (scaledBottomMargin <= scaledTopMargin) {
                            data.currentY
                        } else {
                            newFrameHeight - data.imageHeight - (data.lastFrameHeight - (data.currentY + data.lastImageHeight))
                        }
                    } else {
                        // With an anchor, the gaps come from the anchor's current frame and image
                        // sizes and are applied to this image. The image is pinned to whichever
                        // side is nearer on the anchor.
                        val bottomMargin = anchorRef.currentY
                        val topMargin = (anchorRef.frameHeight - (anchorRef.currentY + anchorRef.imageHeight))
                        val leftMargin = anchorRef.currentX
                        val rightMargin = (anchorRef.frameWidth - (anchorRef.currentX + anchorRef.imageWidth))


                        data.currentX = if (leftMargin <= rightMargin) {
                            leftMargin
                        } else {
                            newFrameWidth - data.imageWidth - rightMargin
                        }

                        data.currentY = if (bottomMargin <= topMargin) {
                            bottomMargin
                        } else {
                            newFrameHeight - data.imageHeight - topMargin
                        }
                    }

                    data.lastFrameWidth = newFrameWidth
                    data.lastFrameHeight = newFrameHeight
                    data.lastImageWidth = data.imageWidth
                    data.lastImageHeight = data.imageHeight
                }

                data.frameWidth = newFrameWidth
                data.frameHeight = newFrameHeight
            }

            /**
             * The clamp keeps the whole image inside: a frame of 400 and an image of 100 limit
             * currentX to 0..300. An image at least as large as the frame is not clamped on that
             * axis.
             */
            override fun adjustBasedOnMouseDrag(data: DataFrame, relativeX: Double, relativeY: Double) {
                data.currentX = (relativeX - data.dragStartX).toInt().let {
                    if (data.frameWidth - data.imageWidth > 0) it.coerceIn(0, data.frameWidth - data.imageWidth)
                    else it
                }
                data.currentY = (relativeY - data.dragStartY).toInt().let {
                    if (data.frameHeight - data.imageHeight > 0) it.coerceIn(0, data.frameHeight - data.imageHeight)
                    else it
                }
            }
        }

        /**
         * Creates the entry on first use with the widget's image size and the current scaled
         * window size. Later calls return the stored frame, so the constructor image sizes are
         * ignored once an entry exists for the id.
         */
        fun getData(): DataFrame {
            return lastParam[id] ?: run {
                lastParam[id] = DataFrame(imageWidth, imageHeight, RealtimeMap.MINECRAFT.window.guiScaledWidth, RealtimeMap.MINECRAFT.window.guiScaledHeight)
                lastParam[id]!!
            }
        }

        /**
         * Runs block on the shared frame, then re-fits the position and returns block's result.
         * Any exception from adjustPos is swallowed.
         */
        fun <T> setDataFrame(block: DataFrame.() -> T): T {
            val data = getData()
            return data.block().also {
                runCatching {
                    renderMode.adjustPos(data)
                }
            }
        }

        /**
         * Order per frame: re-fit the position, stop if hidden, size the widget to the frame, then
         * draw background, image, cover color and outline in that order, each above the last.
         */
        override fun renderWidget(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
            val data = getData()
            runCatching {
                renderMode.adjustPos(data)
            }
            if (!data.isVisible) return

            this.width = data.frameWidth
            this.height = data.frameHeight

            guiGraphics.pose().pushPose()
            // Moves everything drawn here by zIndex along z; popPose at the end restores the
            // previous transform.
            guiGraphics.pose().translate(0f, 0f, data.zIndex)

            data.backgroundColor?.let {
                guiGraphics.fill(data.frameX, data.frameY, data.frameWidth, data.frameHeight, it)
            }

            val imageX = data.frameX + data.currentX
            val imageY = data.frameY + data.currentY
            guiGraphics.blitInscribed(
                image,
                imageX, imageY, data.imageWidth, data.imageHeight,
                data.imageWidth, data.imageHeight
            )

            data.coverUpColor?.let {
                guiGraphics.fill(data.frameX, data.frameY, data.frameWidth, data.frameHeight, it)
            }

            // The outline is drawn inside the image bounds. Example: an image at (10, 20), 64 by
            // 64, with thickness 1: the left line covers x 10..11 and y 20..84, and the right line
            // covers x 73..74.
            if (data.isFocused) {
                val startX = imageX
                val startY = imageY
                val endX = imageX + data.imageWidth
                val endY = imageY + data.imageHeight
                val color = data.focusColor
                val thickness = data.focusLineWeight

                guiGraphics.fill(startX, startY, startX + thickness, endY, color) // 左线
                guiGraphics.fill(startX, startY, endX, startY + thickness, color) // 上线
                guiGraphics.fill(endX - thickness, startY, endX, endY, color) // 右线
                guiGraphics.fill(startX, endY - thickness, endX, endY, color) // 下线
            }

            guiGraphics.pose().popPose()
        }

        /**
         * Hidden or non-clickable frames ignore clicks entirely. Only the left button starts a
         * drag; other buttons inside the image return false.
         */
        override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
            val data = getData()
            if (!data.isVisible) return false

            if (!data.isClickable) return false

            val relativeX = mouseX - data.frameX
            val relativeY = mouseY - data.frameY
            // Both range ends are inclusive, so a click on the right or bottom edge counts as
            // inside.
            val isInsideImage = relativeX in data.currentX.toDouble()..(data.currentX + data.imageWidth).toDouble() &&
                relativeY in data.currentY.toDouble()..(data.currentY + data.imageHeight).toDouble()
            if (button == 0 && isInsideImage) {
                data.isDragging = true
                // Remembers where inside the image it was grabbed; for example, a click at 30 with
                // currentX 10 stores 20.
                data.dragStartX = relativeX - data.currentX
                data.dragStartY = relativeY - data.currentY
                return true
            } else if (!isInsideImage) {
                onClickOutsideImage?.let {
                    it()
                    return true
                }
            }
            return false
        }

        /**
         * Any left release ends a drag and reports handled, wherever the cursor is and whether or
         * not a drag was active.
         */
        override fun mouseReleased(mouseX: Double, mouseY: Double, button: Int): Boolean {
            if (button == 0) {
                val data = getData()
                data.isDragging = false
                return true
            }
            return false
        }

        /**
         * Uses the absolute cursor position rather than dragX and dragY, so the image tracks the
         * pointer without accumulating rounding.
         */
        override fun mouseDragged(mouseX: Double, mouseY: Double, button: Int, dragX: Double, dragY: Double): Boolean {
            val data = getData()
            if (!data.isVisible) return false

            if (data.isDragging && button == 0) {
                val relativeX = mouseX - data.frameX
                val relativeY = mouseY - data.frameY

                renderMode.adjustBasedOnMouseDrag(data, relativeX, relativeY)

                return true
            }
            return false
        }

        override fun updateWidgetNarration(narrationElementOutput: NarrationElementOutput) {
        }

        /**
         * Drops the shared state for this id; the next getData call recreates it with default
         * values.
         */
        fun clear() {
            lastParam.remove(id)
        }
    }

    class Space(
        width: Int,
        height: Int
    ) : AbstractWidget(0, 0, width, height, Component.empty()) {
        override fun renderWidget(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {}

        override fun updateWidgetNarration(narrationElementOutput: NarrationElementOutput) {
        }
    }

    /**
     * Lays children left to right on the container's y, with spacing pixels between neighbours;
     * width and height grow to fit.
     */
    class Horizontal(
        x: Int,
        y: Int,
        val spacing: Int
    ) : WidgetContainer(x, y) {
        /**
         * currentX is where the next added child goes; pureWidth is the sum of child widths
         * without spacing.
         */
        var currentX = x
        var pureWidth = 0

        init {
            this.width = 0
            this.height = 0
        }

        override fun addChild(widget: AbstractWidget) {
            super.addChild(widget)
            widget.setPosition(currentX, y)
            currentX += widget.width + spacing
            pureWidth += widget.width
            // Example: with spacing 4 and children 20 and 30 wide, they sit at x and x+24, and the
            // width is 50 + 4 = 54. Height only grows here; after a removal, updateLayout
            // recomputes it.
            this.width = pureWidth + spacing * (children.size - 1)
            this.height = maxOf(this.height, widget.height)

            // A nested container was just moved by setPosition, which does not move its own
            // children, so it is relaid out from its new origin.
            if (widget is WidgetContainer) {
                widget.updateLayout()
            }
        }

        /**
         * Rebuilds positions and size from scratch; with no children, the container becomes 0 by
         * 0. Child sizes are read as they are now, so call this after resizing a child.
         */
        override fun updateLayout() {
            currentX = x
            pureWidth = 0
            for (widget in children) {
                widget.setPosition(currentX, y)
                currentX += widget.width + spacing
                pureWidth += widget.width
                if (widget is WidgetContainer) {
                    widget.updateLayout()
                }
            }
            this.width = pureWidth + spacing * max(children.size - 1, 0)
            this.height = children.maxOfOrNull { it.height } ?: 0
        }
    }

    /**
     * Column counterpart of Horizontal: children stack top to bottom on the container's x, with
     * spacing between them.
     */
    class Vertical(
        x: Int,
        y: Int,
        val spacing: Int
    ) : WidgetContainer(x, y) {

        var currentY = y
        var pureHeight = 0

        init {
            this.width = 0
            this.height = 0
        }

        /**
         * Example: with spacing 2 and children 10 and 15 high, they sit at y and y+12, and the
         * height is 25 + 2 = 27; the width is that of the widest child.
         */
        override fun addChild(widget: AbstractWidget) {
            super.addChild(widget)
            widget.setPosition(x, currentY)
            currentY += widget.height + spacing
            pureHeight += widget.height
            this.height = pureHeight + spacing * (children.size - 1)
            this.width = maxOf(this.width, widget.width)

            if (widget is WidgetContainer) {
                widget.updateLayout()
            }
        }

        /**
         * Recomputes from the container's current x and y, so moving the column and calling this
         * shifts every child. An empty column becomes 0 by 0.
         */
        override fun updateLayout() {
            currentY = y
            pureHeight = 0
            for (widget in children) {
                widget.setPosition(x, currentY)
                currentY += widget.height + spacing
                pureHeight += widget.height
                if (widget is WidgetContainer) {
                    widget.updateLayout()
                }
            }
            this.height = pureHeight + spacing * max(children.size - 1, 0)
            this.width = children.maxOfOrNull { it.width } ?: 0
        }
    }

    /**
     * Fixed-size viewport that stacks children vertically 5 pixels apart, clips drawing to its
     * bounds and scrolls with the wheel or by dragging a 4 pixel wide scrollbar thumb at the right
     * edge.
     */
    class VerticalScroll(
        x: Int,
        y: Int,
        private val width: Int,
        private val height: Int
    ) : WidgetContainer(x, y) {

        private var scrollAmount = 0.0
        private val scrollSpeed = 10.0
        private var isDragging = false
        private var dragStartY = 0.0
        private var dragStartScrollAmount = 0.0

        /**
         * The constructor width and height shadow the inherited fields, so they are copied into
         * them to give the widget its viewport size.
         */
        init {
            super.width = this.width
            super.height = this.height
        }

        /**
         * The scissor clips partly visible children, and children entirely outside are skipped.
         * The scrollbar is drawn after disableScissor, so it is not clipped.
         */
        override fun renderWidget(guiGraphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTicks: Float) {
            enableScissor(x, y, width, height)
            children.forEach {
                if (isInView(it)) {
                    it.render(guiGraphics, mouseX, mouseY, partialTicks)
                }
            }
            disableScissor()
            drawScrollbar(guiGraphics)
        }

        /**
         * Each child takes its height plus 5 pixels. Example: three 40 pixel children in a 100
         * pixel viewport give 135 - 100 = 35; content that fits gives 0.
         */
        private fun maxScroll() = children.sumOf { it.height + 5 }.let { max(0.0, (it - height).toDouble()) }

        /**
         * Consumes every scroll event and never forwards it to children. Each notch moves 10
         * pixels, and a positive scrollY lowers scrollAmount, moving the view back toward the top.
         */
        override fun mouseScrolled(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
            val maxScroll = maxScroll()
            scrollAmount = (scrollAmount - scrollY * scrollSpeed).coerceIn(0.0, maxScroll)
            updateLayout()
            return true
        }

        /**
         * Only the thumb starts a drag; clicks on the track above or below it go to children.
         * Otherwise focus is cleared, and only children at least partly in view may take the
         * click.
         */
        override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
            if (isOnScrollbar(mouseX, mouseY) && button == 0) {
                isDragging = true
                dragStartY = mouseY
                dragStartScrollAmount = scrollAmount
                return true
            } else {
                clearAllFocused(this)
                children.forEach {
                    if (isInView(it)) {
                        if (it.mouseClicked(mouseX, mouseY, button)) {
                            it.isFocused = true
                            focusedChild = it
                            return true
                        }
                    }
                }
            }
            return false
        }

        /**
         * Ends a thumb drag first; otherwise the focused child handles the release, or the base
         * routing when no child is focused.
         */
        override fun mouseReleased(mouseX: Double, mouseY: Double, button: Int): Boolean {
            if (isDragging && button == 0) {
                isDragging = false
                return true
            }
            return focusedChild?.mouseReleased(mouseX, mouseY, button) ?: super.mouseReleased(mouseX, mouseY, button)
        }

        /**
         * Maps cursor travel on the free track to content scroll. Example: with content 135 and
         * viewport 100, the thumb is about 74 pixels, leaving about 26 of track. Dragging 10
         * pixels then scrolls 10 / 25.9 * 35, about 13.5 pixels.
         */
        override fun mouseDragged(mouseX: Double, mouseY: Double, button: Int, dragX: Double, dragY: Double): Boolean {
            if (isDragging && button == 0) {
                val maxScroll = maxScroll()
                val dragDelta = mouseY - dragStartY
                val scrollRangeRatio = height.toFloat() / children.sumOf { it.height + 5 }
                // coerceAtLeast(1f) keeps the divisor positive when the thumb would fill nearly
                // the whole track.
                val scrollAmountDelta = dragDelta / (height - height * scrollRangeRatio).coerceAtLeast(1f) * maxScroll
                scrollAmount = (dragStartScrollAmount + scrollAmountDelta).coerceIn(0.0, maxScroll)
                updateLayout()
                return true
            }
            return false
        }

        /**
         * Only sets the child's x; its y is assigned by the next updateLayout, so call that after
         * adding children.
         */
        override fun addChild(widget: AbstractWidget) {
            super.addChild(widget)
            widget.x = x
            if (widget is WidgetContainer) {
                widget.updateLayout()
            }
        }

        /**
         * The first child starts 5 pixels below the top, and every child shifts up by scrollAmount
         * truncated to whole pixels. Example: a scrollAmount of 35.7 moves all children up 35.
         */
        override fun updateLayout() {
            val offsetY = scrollAmount.toInt()
            var currentY = y + 5
            for (child in children) {
                child.setPosition(x, currentY - offsetY)
                currentY += child.height + 5
                if (child is WidgetContainer) {
                    child.updateLayout()
                }
            }
        }

        /**
         * True when any part of the widget overlaps the viewport's vertical range; x is not
         * checked.
         */
        private fun isInView(widget: AbstractWidget): Boolean {
            return widget.y + widget.height > y && widget.y < y + height
        }

        /**
         * Thumb height is the visible share of the track. Its top moves from y to y + height -
         * thumb as scrollAmount goes from 0 to maxScroll. Example: with content 135 and viewport
         * 100, the thumb is 74, and at scrollAmount 35 it sits at y + 26. Nothing is drawn when
         * the content fits.
         */
        private fun drawScrollbar(guiGraphics: GuiGraphics) {
            val contentHeight = children.sumOf { it.height + 5 }
            if (contentHeight > height) {
                val scrollbarHeight = (height.toFloat() / contentHeight * height).toInt()
                val scrollbarY = y + (height - scrollbarHeight) * (scrollAmount / maxScroll()).toFloat()
                guiGraphics.fill(x + width - 6, y, x + width - 2, y + height, 0xFF000000.toInt())
                guiGraphics.fill(x + width - 6, scrollbarY.toInt(), x + width - 2, (scrollbarY + scrollbarHeight).toInt(), 0xFFAAAAAA.toInt())
            }
        }

        /**
         * Same thumb geometry as drawScrollbar, with inclusive bounds. It returns false when the
         * content fits, so there is no drag without a scrollbar.
         */
        private fun isOnScrollbar(mouseX: Double, mouseY: Double): Boolean {
            val contentHeight = children.sumOf { it.height + 5 }
            if (contentHeight <= height) return false

            val scrollbarHeight = (height.toFloat() / contentHeight * height).toInt()
            val scrollbarY = y + (height - scrollbarHeight) * (scrollAmount / maxScroll()).toFloat()
            return mouseX in (x + width - 6).toDouble()..(x + width - 2).toDouble() &&
                    mouseY in scrollbarY.toDouble()..(scrollbarY + scrollbarHeight).toDouble()
        }

        /**
         * Converts GUI coordinates to framebuffer pixels and flips y, since the scissor origin is
         * the bottom-left corner. Example: scale 2, window height 480, y 20 and height 100 give a
         * bottom edge of 480 - 240 = 240 and a box 200 pixels tall.
         */
        private fun enableScissor(x: Int, y: Int, width: Int, height: Int) {
            val scale = RealtimeMap.MINECRAFT.window.guiScale
            RenderSystem.enableScissor(
                (x * scale).toInt(),
                (RealtimeMap.MINECRAFT.window.height - (y + height) * scale).toInt(),
                (width * scale).toInt(),
                (height * scale).toInt()
            )
        }

        private fun disableScissor() {
            RenderSystem.disableScissor()
        }
    }
}
