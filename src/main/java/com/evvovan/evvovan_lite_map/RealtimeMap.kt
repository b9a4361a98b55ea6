/*
 * Serves as the mod's entry point: the loader constructs RealtimeMap with the mod event bus and
 * container. The constructor registers the client setup listener, the config spec and a config
 * screen factory, and client setup later puts a MiniMapRenderer on the NeoForge game bus. The
 * companion object holds state shared across the mod, including the save path that gates start-up,
 * tile storage, a tick counter and a render lock. A nested subscriber fills MiniMapRenderer's
 * sprite table whenever an atlas is stitched.
 */
package com.evvovan.evvovan_lite_map

import com.mojang.logging.LogUtils
import java.util.concurrent.atomic.AtomicLong
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.minecraft.resources.ResourceLocation
import net.neoforged.api.distmarker.Dist
import net.neoforged.bus.api.IEventBus
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.fml.ModContainer
import net.neoforged.fml.common.EventBusSubscriber
import net.neoforged.fml.common.Mod
import net.neoforged.fml.config.ModConfig
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent
import net.neoforged.neoforge.client.event.TextureAtlasStitchedEvent
import net.neoforged.neoforge.client.gui.IConfigScreenFactory
import net.neoforged.neoforge.common.NeoForge
import org.slf4j.Logger

@Mod(RealtimeMap.MODID)
class RealtimeMap(
    modEventBus: IEventBus,
    modContainer: ModContainer
) {
    init {
        // Register the setup method for modloading
        modEventBus.addListener(::onClientSetup)


        modContainer.registerConfig(ModConfig.Type.COMMON, RealtimeMapConfig.CLIENT_SPEC)
        modContainer.registerExtensionPoint(IConfigScreenFactory::class.java) {
            // Builds a new RealtimeMapConfigScreen on each call, passing it the previous screen.
            IConfigScreenFactory { _, previous: Screen ->
                RealtimeMapConfigScreen(previous)
            }
        }
    }

    private fun onClientSetup(event: FMLClientSetupEvent) {
        // Registers a fresh renderer on the game event bus, which is separate from the mod bus
        // used in init.
        NeoForge.EVENT_BUS.register(MiniMapRenderer())
    }


    companion object {
        /**
         * Becomes true only once SAVE_PATH has been set to a non-null value.
         */
        fun isReadyToStart(): Boolean {
            return SAVE_PATH != null
        }
        var SAVE_PATH: String? = null
        /**
         * Reading this before it is assigned throws.
         */
        lateinit var TILE_DATA_STORAGE: TileDataStorage<*>
        val DIRECTION_ARROW: ResourceLocation by lazy {
            ResourceLocation.fromNamespaceAndPath(MODID, "textures/gui/direction_arrow.png")
        }
        val LOGGER: Logger = LogUtils.getLogger()
        const val MODID = "evvovan_lite_map"
        var MINIMAP_TICK = AtomicLong(0L)
        var MINIMAP_RENDER_LOCK = XMutex("MINIMAP_RENDER")

        /**
         * Fetched once, when the companion object initialises.
         */
        val MINECRAFT: Minecraft = Minecraft.getInstance()

        @EventBusSubscriber(value = [Dist.CLIENT], modid = MODID, bus = EventBusSubscriber.Bus.MOD)
        object ClientModEvents {
            @SubscribeEvent
            fun onTextureStitch(event: TextureAtlasStitchedEvent) {
                // Each stitched atlas adds or overwrites entries keyed by texture location, so
                // sprites from several atlases share one map.
                for (resLoc in event.atlas.textures.keys) {
                    val sprite = event.atlas.getSprite(resLoc)
                    MiniMapRenderer.blockSprite[resLoc] = sprite
                }
            }
        }
    }
}
