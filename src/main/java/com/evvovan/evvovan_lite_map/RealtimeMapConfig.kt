/*
 * Declares the client config spec for the mini map and pushes its values into MiniMapRenderer and
 * the tile storage choice. The init block defines every value under two sections and builds
 * CLIENT_SPEC last. On each ModConfigEvent, applyConfig copies scale, size, arrow, exploration
 * distance, position and key codes into the renderer. MiniMapDataFrame holds the saved position
 * with the scaled window size it was saved against, and fills in a top-right default before the
 * renderer receives it.
 */
package com.evvovan.evvovan_lite_map

import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.fml.common.EventBusSubscriber
import net.neoforged.fml.event.config.ModConfigEvent
import net.neoforged.neoforge.common.ModConfigSpec
import org.lwjgl.glfw.GLFW

@EventBusSubscriber(modid = RealtimeMap.MODID, bus = EventBusSubscriber.Bus.MOD)
object RealtimeMapConfig {
    /**
     * Assigned only at the end of init, once every value has been defined on the builder.
     */
    val CLIENT_SPEC: ModConfigSpec
    val mapGUIScaleStep: ModConfigSpec.IntValue
    val mapGUIScaleStepExpandIncrement: ModConfigSpec.IntValue
    val mapSizeBase: ModConfigSpec.IntValue
    val mapExplorationRenderDistance: ModConfigSpec.IntValue
    val arrowDirectionScaleIncrement: ModConfigSpec.DoubleValue
    /**
     * Range 0..1: in applyConfig, 0 selects TileDataStorage.FileMode and 1, the default, selects
     * DBMode.
     */
    val dataStorageMode: ModConfigSpec.IntValue

    /**
     * Saved mini map position plus the GUI-scaled window size current when it was saved. Its
     * lateinit values are set in the outer init, so reading them before RealtimeMapConfig is
     * initialized throws.
     */
    object MiniMapDataFrame {
        lateinit var miniMapPosX: ModConfigSpec.IntValue
        lateinit var miniMapPosY: ModConfigSpec.IntValue
        lateinit var frameWidth: ModConfigSpec.IntValue
        lateinit var frameHeight: ModConfigSpec.IntValue

        fun initDefaultValue() {
            // Both sizes default to 0, so a zero in either means no position has been stored yet
            // and a default is computed; otherwise the stored values are kept.
            if( frameWidth.get() == 0 ||  frameHeight.get() == 0) {
                val miniMapGUIScale = RealtimeMapConfigScreen.absoluteGuiScale( mapGUIScaleStep.get())
                val baseSize = mapSizeBase.get()
                // E.g. base 100 with a scale factor of 2.0 gives 200, so in a 960-wide scaled
                // window the map is placed at x = 760, y = 0, the top-right corner.
                val mapSize = (baseSize * miniMapGUIScale).toInt()
                val windowWidth = RealtimeMap.MINECRAFT.window.guiScaledWidth
                val windowHeight = RealtimeMap.MINECRAFT.window.guiScaledHeight
                miniMapPosX.set(windowWidth - mapSize)
                miniMapPosY.set(0)
                // Records the window size the default position was computed against.
                frameWidth.set(windowWidth)
                frameHeight.set(windowHeight)
            }
        }
    }

    val keyMiniMapZoomIn: ModConfigSpec.IntValue
    val keyMiniMapZoomOut: ModConfigSpec.IntValue
    val keyMiniMapExpand: ModConfigSpec.IntValue

    /**
     * Subscribed to the base event type, so it also receives its subclasses such as loading and
     * reloading, and reapplies every value each time.
     */
    @SubscribeEvent
    fun onLoad(event: ModConfigEvent) {
        applyConfig()
    }

    fun applyConfig() {
        MiniMapRenderer.setMiniMapGuiScale(mapGUIScaleStep.get())
        MiniMapRenderer.setMiniMapGuiScaleExpandIncrement(mapGUIScaleStepExpandIncrement.get())
        MiniMapRenderer.setMapSizeBase(mapSizeBase.get())
        MiniMapRenderer.setArrowDirectionScaleIncrement(arrowDirectionScaleIncrement.get().toFloat())
        MiniMapRenderer.EXPLORATION_RENDER_DISTANCE.set(
            MiniMapRenderer.ExplorationRenderDistance.getById(mapExplorationRenderDistance.get())
        )
        // Replaces the storage object on each apply; any value other than 0 yields DBMode.
        RealtimeMap.TILE_DATA_STORAGE = when (dataStorageMode.get()) {
            0 -> TileDataStorage.FileMode()
            else -> TileDataStorage.DBMode()
        }
        // Must run before setMiniMapPos so the renderer never receives the unset zero frame size.
        MiniMapDataFrame.initDefaultValue()
        MiniMapRenderer.setMiniMapPos(MiniMapDataFrame.miniMapPosX.get(), MiniMapDataFrame.miniMapPosY.get(), MiniMapDataFrame.frameWidth.get(), MiniMapDataFrame.frameHeight.get())
        // The zoom-out key is bound to stepping the zoom level up, and the zoom-in key to stepping
        // it down.
        MiniMapRenderer.KEY_STEPUP_ZOOMLEVEL = keyMiniMapZoomOut.get()
        MiniMapRenderer.KEY_STEPDOWN_ZOOMLEVEL = keyMiniMapZoomIn.get()
        MiniMapRenderer.KEY_EXPAND_MAP = keyMiniMapExpand.get()
    }

    init {
        val BUILDER = ModConfigSpec.Builder()
        BUILDER.push("Mini Map Settings")
        // Signed step passed to RealtimeMapConfigScreen.absoluteGuiScale; 0 keeps the default
        // scale.
        mapGUIScaleStep = BUILDER.comment("GUI Scale in normal (minimized) mode. Set 0 for default, > 0 to enlarge, and < 0 to reduce.")
            .defineInRange("mapGUIScaleStep", 0, -Int.MAX_VALUE, Int.MAX_VALUE)
        // Added on top of mapGUIScaleStep for the expanded map, with a minimum of 1.
        mapGUIScaleStepExpandIncrement = BUILDER
            .comment(
                "GUI Scale in expanded mode: this parameter acts as an incremental adjustment to the normal (minimized) GUI Scale.",
            )
            .defineInRange(
                "mapGUIScaleStepExpandIncrement",
                1,
                1,
                Int.MAX_VALUE,
            )
        mapSizeBase = BUILDER.comment("The base size of mini map. Larger values can impact performance, increasing CPU and GPU load as well as requiring more RAM and VRAM. Be cautious\u2014excessively large values might cause crashes on insufficient hardware.")
            .defineInRange("mapSizeBase", 100, 1, Int.MAX_VALUE)
        arrowDirectionScaleIncrement =
            BUILDER.comment("Arrow Direction Scale. Set 0.0 for default, > 0.0 to enlarge, and < 0.0 to reduce.")
                .defineInRange("arrowDirectionScaleIncrement", 0.0, -Double.MAX_VALUE, Double.MAX_VALUE)
        // Converted by MiniMapRenderer.ExplorationRenderDistance.getById in applyConfig.
        mapExplorationRenderDistance = BUILDER
            .comment("Exploration Render Distance. Determines the rendering range for uncovering new areas.")
            .defineInRange(
                "mapExplorationRenderDistance",
                0,
                0,
                Int.MAX_VALUE,
            )
        dataStorageMode = BUILDER
            .comment("Data Storage Mode, 0: FileMode, 1: DatabaseMode")
            .defineInRange("dataStorageMode", 1, 0, 1)
        // Written by initDefaultValue when unset, and stored in the Mini Map Settings section
        // without comments.
        MiniMapDataFrame.apply {
            miniMapPosX = BUILDER.defineInRange("miniMapPosX", 0, -Int.MAX_VALUE, Int.MAX_VALUE)
            miniMapPosY = BUILDER.defineInRange("miniMapPosY", 0, -Int.MAX_VALUE, Int.MAX_VALUE)
            frameWidth = BUILDER.defineInRange("frameWidth", 0, -Int.MAX_VALUE, Int.MAX_VALUE)
            frameHeight = BUILDER.defineInRange("frameHeight", 0, -Int.MAX_VALUE, Int.MAX_VALUE)
        }
        BUILDER.pop()
        BUILDER.push("Key Binds")
        // Stored as GLFW key codes, with defaults Page Down, Page Up and Caps Lock.
        keyMiniMapZoomIn =
            BUILDER.defineInRange("miniMapZoomIn", GLFW.GLFW_KEY_PAGE_DOWN, 0, Int.MAX_VALUE)
        keyMiniMapZoomOut =
            BUILDER.defineInRange("miniMapZoomOut", GLFW.GLFW_KEY_PAGE_UP, 0, Int.MAX_VALUE)
        keyMiniMapExpand =
            BUILDER.defineInRange("miniMapExpand", GLFW.GLFW_KEY_CAPS_LOCK, 0, Int.MAX_VALUE)
        BUILDER.pop()
        CLIENT_SPEC = BUILDER.build()
    }

}
