/*
 * Builds a settings screen whose rows, each a label beside an edit box, option button or key
 * field, sit in a vertical scroll list and start from the current RealtimeMapConfig values, plus a
 * draggable minimap square for placing the map. onClose copies the controls back into their config
 * entries, saves, applies the config and reopens the previous screen. The square starts hidden:
 * the Drag row's button shows it and switches the rows' tooltips off, and a click outside it hides
 * it and switches them back on.
 */
package com.evvovan.evvovan_lite_map

import kotlin.math.pow
import net.minecraft.client.gui.components.AbstractWidget
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.Tooltip
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.neoforged.neoforge.common.ModConfigSpec

// the mod's settings screen, opened from the mods list
class RealtimeMapConfigScreen(private val previous: Screen) : Screen(Component.literal("Evvovan Lite Map Settings")) {

    /**
     * All controls are made in init and read in onClose; onClose before init would throw, as these
     * would not be set yet.
     */
    private lateinit var scroll: WidgetContainer.VerticalScroll
    private lateinit var mapGUIScaleStep: WidgetContainer.EditBoxWidget
    private lateinit var mapGUIScaleStepExpandIncrement: WidgetContainer.EditBoxWidget
    private lateinit var mapSizeBase: WidgetContainer.EditBoxWidget
    private lateinit var arrowDirectionScaleIncrement: WidgetContainer.EditBoxWidget
    private lateinit var mapExplorationRenderDistance: WidgetContainer.ButtonOptions<MiniMapRenderer.ExplorationRenderDistance>
    private lateinit var dataStorageMode: WidgetContainer.ButtonOptions<Int>
    private lateinit var keyMiniMapZoomIn: WidgetContainer.KeyInputWidget
    private lateinit var keyMiniMapZoomOut: WidgetContainer.KeyInputWidget
    private lateinit var keyMiniMapExpand: WidgetContainer.KeyInputWidget
    private lateinit var miniMapPosition: WidgetContainer.ImageDragWidget

    override fun init() {
        // The list is 320 wide, centred, and ends 40 px above the bottom, clear of the Done
        // button; a width of 640 puts it at 160 to 480.
        scroll = WidgetContainer.VerticalScroll(width / 2 - 160, 20, 320, height - 60)
        mapGUIScaleStep = editBox(RealtimeMapConfig.mapGUIScaleStep)
        mapGUIScaleStepExpandIncrement = editBox(RealtimeMapConfig.mapGUIScaleStepExpandIncrement)
        mapSizeBase = editBox(RealtimeMapConfig.mapSizeBase)
        arrowDirectionScaleIncrement = editBox(RealtimeMapConfig.arrowDirectionScaleIncrement)
        // The stored id is turned into its enum entry so the matching option can be found; an id
        // that no option holds gets null as the selection.
        mapExplorationRenderDistance = buttonOptions(
            RealtimeMapConfig.mapExplorationRenderDistance,
            MiniMapRenderer.ExplorationRenderDistance.getById(RealtimeMapConfig.mapExplorationRenderDistance.get()),
            WidgetContainer.ButtonOptions.Option("Fast", "2 chunks around the player", MiniMapRenderer.ExplorationRenderDistance.FAST_2_CHUNK),
            WidgetContainer.ButtonOptions.Option("Render Distance", "Minecraft's render distance", MiniMapRenderer.ExplorationRenderDistance.SYNC_WITH_MINECRAFT_RENDER_DISTANCE)
        )
        // Here the stored number itself is the option value: 0 for files, 1 for the database.
        dataStorageMode = buttonOptions(
            RealtimeMapConfig.dataStorageMode, RealtimeMapConfig.dataStorageMode.get(),
            WidgetContainer.ButtonOptions.Option("Files", "One file per tile", 0),
            WidgetContainer.ButtonOptions.Option("Database", "One SQLite database per dimension", 1)
        )
        keyMiniMapZoomIn = keyInput(RealtimeMapConfig.keyMiniMapZoomIn)
        keyMiniMapZoomOut = keyInput(RealtimeMapConfig.keyMiniMapZoomOut)
        keyMiniMapExpand = keyInput(RealtimeMapConfig.keyMiniMapExpand)

        row("Map GUI Scale Step", mapGUIScaleStep)
        row("Expanded Mode Scale Increment", mapGUIScaleStepExpandIncrement)
        row("Map Size Base", mapSizeBase)
        row("Arrow Direction Scale", arrowDirectionScaleIncrement)
        row("Exploration Render Distance", mapExplorationRenderDistance)
        row("Data Storage Mode", dataStorageMode)
        row("Zoom In Key", keyMiniMapZoomIn)
        row("Zoom Out Key", keyMiniMapZoomOut)
        row("Expand Map Key", keyMiniMapExpand)
        // The lambda reads miniMapPosition only when clicked, by which time the assignment below
        // has run, so the lateinit is set.
        row("Mini Map Position", Button.builder(Component.literal("Drag")) {
            miniMapPosition.setDataFrame { isVisible = true }
            scroll.disableAllChildTooltip()
        }.bounds(0, 0, 150, 20).build())

        // The side is the base times 2 to the step, cut to an int: base 64 at step 1 gives 128, at
        // step -1 gives 32.
        val mapSize = (RealtimeMapConfig.mapSizeBase.get() * absoluteGuiScale(RealtimeMapConfig.mapGUIScaleStep.get())).toInt()
        miniMapPosition = WidgetContainer.ImageDragWidget("miniMapPosition", RealtimeMap.DIRECTION_ARROW, mapSize, mapSize, WidgetContainer.ImageDragWidget.HUDMode())
        miniMapPosition.setDataFrame {
            imageWidth = mapSize
            imageHeight = mapSize
            lastImageWidth = mapSize
            lastImageHeight = mapSize
            lastFrameWidth = RealtimeMapConfig.MiniMapDataFrame.frameWidth.get()
            lastFrameHeight = RealtimeMapConfig.MiniMapDataFrame.frameHeight.get()
            currentX = RealtimeMapConfig.MiniMapDataFrame.miniMapPosX.get()
            currentY = RealtimeMapConfig.MiniMapDataFrame.miniMapPosY.get()
            backgroundColor = 0x80000000.toInt()
            isVisible = false
        }
        miniMapPosition.onClickOutsideImage = {
            miniMapPosition.setDataFrame { isVisible = false }
            scroll.enableAllChildTooltip()
        }

        // Layout runs once, after every row has been added.
        scroll.updateLayout()

        // the minimap square lies over the rows while it shows: it takes the clicks first and is drawn last
        addWidget(miniMapPosition)
        addRenderableWidget(scroll)
        addRenderableWidget(Button.builder(Component.literal("Done")) { onClose() }
            .bounds(width / 2 - 100, height - 30, 200, 20).build())
        addRenderableOnly(miniMapPosition)
    }

    override fun onClose() {
        // Text that does not parse, such as an empty box or 12a, leaves the stored value as it
        // was; only the arrow scale accepts decimals like 1.5.
        mapGUIScaleStep.value.toIntOrNull()?.let { RealtimeMapConfig.mapGUIScaleStep.set(it) }
        mapGUIScaleStepExpandIncrement.value.toIntOrNull()?.let { RealtimeMapConfig.mapGUIScaleStepExpandIncrement.set(it) }
        mapSizeBase.value.toIntOrNull()?.let { RealtimeMapConfig.mapSizeBase.set(it) }
        arrowDirectionScaleIncrement.value.toDoubleOrNull()?.let { RealtimeMapConfig.arrowDirectionScaleIncrement.set(it) }
        RealtimeMapConfig.mapExplorationRenderDistance.set(mapExplorationRenderDistance.selectedOption.value.id)
        RealtimeMapConfig.dataStorageMode.set(dataStorageMode.selectedOption.value)
        RealtimeMapConfig.keyMiniMapZoomIn.set(keyMiniMapZoomIn.value)
        RealtimeMapConfig.keyMiniMapZoomOut.set(keyMiniMapZoomOut.value)
        RealtimeMapConfig.keyMiniMapExpand.set(keyMiniMapExpand.value)
        // The square's position and frame size are stored whether or not it was ever shown.
        miniMapPosition.getData().let {
            RealtimeMapConfig.MiniMapDataFrame.miniMapPosX.set(it.currentX)
            RealtimeMapConfig.MiniMapDataFrame.miniMapPosY.set(it.currentY)
            RealtimeMapConfig.MiniMapDataFrame.frameWidth.set(it.frameWidth)
            RealtimeMapConfig.MiniMapDataFrame.frameHeight.set(it.frameHeight)
        }
        // save on one value writes the whole config file that holds it, so this stores every
        // setting set above before the config is applied.
        RealtimeMapConfig.mapSizeBase.save()
        RealtimeMapConfig.applyConfig()
        minecraft!!.setScreen(previous)
    }

    private fun editBox(configValue: ModConfigSpec.ConfigValue<*>) =
        WidgetContainer.EditBoxWidget(font, 150, 20, Component.empty()).apply {
            // The box starts with the stored value's text, which onClose parses back.
            value = configValue.get().toString()
            tooltip = Tooltip.create(Component.literal(configValue.spec.comment))
        }

    /**
     * The selection is the first option whose value equals current, or null; configValue only
     * supplies the tooltip text.
     */
    private fun <T> buttonOptions(configValue: ModConfigSpec.IntValue, current: T, vararg options: WidgetContainer.ButtonOptions.Option<T>) =
        WidgetContainer.ButtonOptions(150, 20, options.toList(), options.firstOrNull { it.value == current },
            Component.literal(configValue.spec.comment))

    private fun keyInput(configValue: ModConfigSpec.IntValue) =
        WidgetContainer.KeyInputWidget(150, 20, Component.empty()) {}.apply { value = configValue.get() }

    private fun row(label: String, control: AbstractWidget) {
        val row = WidgetContainer.Horizontal(0, 0, 10)
        row.addChild(WidgetContainer.MultiLineTextWidget(150, 20, label, font))
        row.addChild(control)
        scroll.addChild(row)
    }

    companion object {
        /**
         * The scale is 2 to the step: step 0 gives 1, step 2 gives 4, step -1 gives 0.5.
         */
        fun absoluteGuiScale(step: Int): Float = 2.0.pow(step).toFloat()
    }
}
