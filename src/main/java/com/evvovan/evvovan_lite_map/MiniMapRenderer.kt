/*
 * Draws a minimap overlay on the client HUD and keeps the map in step with player input, chat
 * commands and block changes. On each GUI frame, while holding MINIMAP_RENDER_LOCK, it sizes and
 * places the map frame from the companion settings and passes the latest scanned region to
 * MiniMapRenderManager. It then draws a direction arrow, rotated by the player's head yaw, over
 * the map centre. Key presses and commands change zoom, size and scale through the companion
 * setters, which mostly write the shared render values under the same lock the frame holds. Block
 * events are routed into tile data from RenderRegistries: lasting changes are queued as unloaded
 * positions, while fire and flowing fluid are recorded as temporary positions and driven by timers
 * kept per tile and per block.
 */
package com.evvovan.evvovan_lite_map

import com.mojang.blaze3d.pipeline.TextureTarget
import com.mojang.blaze3d.platform.NativeImage
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.brigadier.Command
import com.mojang.brigadier.arguments.DoubleArgumentType
import com.mojang.brigadier.arguments.FloatArgumentType
import com.mojang.brigadier.arguments.IntegerArgumentType
import com.mojang.brigadier.context.CommandContext
import java.io.File
import java.io.IOException
import java.util.Timer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.withLock
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.player.LocalPlayer
import net.minecraft.client.renderer.GameRenderer
import net.minecraft.client.renderer.RenderType
import net.minecraft.client.renderer.entity.player.PlayerRenderer
import net.minecraft.client.renderer.texture.OverlayTexture
import net.minecraft.client.renderer.texture.TextureAtlas
import net.minecraft.client.renderer.texture.TextureAtlasSprite
import net.minecraft.commands.CommandSourceStack
import net.minecraft.commands.Commands
import net.minecraft.core.BlockPos
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.level.block.BaseFireBlock
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.block.entity.BlockEntityType
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.material.FlowingFluid
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.client.event.InputEvent
import net.neoforged.neoforge.client.event.RenderGuiEvent
import net.neoforged.neoforge.client.model.data.ModelData
import net.neoforged.neoforge.event.RegisterCommandsEvent
import net.neoforged.neoforge.event.entity.player.PlayerEvent
import net.neoforged.neoforge.event.level.BlockEvent
import net.neoforged.neoforge.event.level.ChunkDataEvent
import net.neoforged.neoforge.event.level.ChunkEvent
import net.neoforged.neoforge.event.tick.LevelTickEvent
import org.joml.Quaternionf
import org.joml.Vector3f
import org.lwjgl.glfw.GLFW
import org.lwjgl.opengl.GL11

class MiniMapRenderer
{


    // Chooses how many chunks around the player are explored. id is the number that getById maps
    // back to a constant.
    enum class ExplorationRenderDistance(val id:Int){
        FAST_2_CHUNK(0), SYNC_WITH_MINECRAFT_RENDER_DISTANCE(1);

        companion object {
            /**
             * Any id other than FAST_2_CHUNK's 0 falls back to
             * SYNC_WITH_MINECRAFT_RENDER_DISTANCE, so an unknown id never throws.
             */
            fun getById(id: Int): ExplorationRenderDistance {
                return if(id == FAST_2_CHUNK.id)
                    FAST_2_CHUNK
                    else  SYNC_WITH_MINECRAFT_RENDER_DISTANCE
            }
        }

        /**
         * Returns a chunk count: a fixed 2 for FAST_2_CHUNK, otherwise the game's render-distance
         * option. The option is read on every call, so later changes to it are picked up.
         */
        fun getRenderDistance(): Int {
            return when(this){

                FAST_2_CHUNK -> 2
                else -> RealtimeMap.MINECRAFT.options.renderDistance().get()
            }

        }
    }

    // Process-wide minimap state shared by the render, input, command and block-event paths. Most
    // setters here write under MINIMAP_RENDER_LOCK, the lock onRenderOverlay holds while drawing.
    companion object {

        /**
         * Fetched on first use rather than when the companion is set up; drawEntity renders chests
         * through it.
         */
        val blockEntityRenderDispatcher by lazy { RealtimeMap.MINECRAFT.blockEntityRenderDispatcher }


        val testOut = HashSet<String>()

        var testOnce = false

        var testData : RenderMapTile.Data? = null
        /**
         * The reciprocal of the zoom factor applied by setZoomLevel. Zoom 2 gives 0.5 and zoom 0.2
         * gives 5.
         */
        var PLAYER_MAP_BLOCKPIXEL_SIZE = 1f
        /**
         * Zoom step, kept in 1..6 by setZoomLevel(Int) and the page keys. It starts at 3, which
         * maps to zoom factor 1.
         */
        var PLAYER_MAP_ZOOM_STEP = 3

        /**
         * Trace mode that updateMapBlock passes to RenderRegistries when it looks up tiles.
         */
        var PLAYER_MAP_SCANNER_MODE : RenderMapTile.TraceMode = RenderMapTileOutDoor.TRACE_MODE
        /**
         * While true, MAP_GUI_SCALE_STEP has been raised by PLAYER_EXPAND_MAP_GUI_SCALE_INCREMENT.
         * KEY_EXPAND_MAP toggles it and setMiniMapPos clears it.
         */
        var PLAYER_EXPAND_MAP_GUI_ACTIVATED : Boolean = false
        var PLAYER_EXPAND_MAP_GUI_SCALE_INCREMENT : Int = 1
        var MAP_SIZE_BASE = 100
        /**
         * CONFIG_MINIMAP_POS holds the placement set by setMiniMapPos. renderMiniMap rewrites the
         * image size of RUNTIME_MINIMAP_POS every frame before MINIMAP_POS_ADJUSTER reconciles the
         * two frames.
         */
        var RUNTIME_MINIMAP_POS = WidgetContainer.ImageDragWidget.DataFrame(0,0,0,0)
        var CONFIG_MINIMAP_POS = WidgetContainer.ImageDragWidget.DataFrame(0,0,0,0)
        var MINIMAP_POS_ADJUSTER = WidgetContainer.ImageDragWidget.HUDMode()
        /**
         * Wrapped in an AtomicReference so other threads can read and swap the mode without the
         * render lock.
         */
        var EXPLORATION_RENDER_DISTANCE = AtomicReference<ExplorationRenderDistance>(
            ExplorationRenderDistance.FAST_2_CHUNK)
        /**
         * MAP_GUI_SCALE_STEP is an exponent and MAP_GUI_SCALE_FLOAT is 2 raised to it: step -1
         * gives 0.5 and step 2 gives 4. setMiniMapGuiScale is what keeps the two matched.
         */
        var MAP_GUI_SCALE_STEP : Int = 0
        var MAP_GUI_SCALE_FLOAT = 1.0f
        /**
         * Added to the normalized window scale when sizing the arrow in renderMiniMap. With 0, the
         * arrow is 8 units times that scale.
         */
        var MAP_ARROW_DIRECTION_SCALE_INCREMENT = 0.0f


        /**
         * GLFW key codes that onKeyInput compares with the key carried by InputEvent.Key.
         */
        var KEY_STEPUP_ZOOMLEVEL = GLFW.GLFW_KEY_PAGE_UP
        var KEY_STEPDOWN_ZOOMLEVEL = GLFW.GLFW_KEY_PAGE_DOWN
        var KEY_EXPAND_MAP = GLFW.GLFW_KEY_CAPS_LOCK

        val MAP_MARGIN = 4
        const val MAP_SCANNER_BLOCKPIXEL_SIZE_DEFAULT = 10


        /**
         * Maps the step to a zoom factor, applies it through the Float overload, and only then
         * records the step. Steps outside 1..6 return false and change nothing. Example: step 2
         * gives factor 0.5, so PLAYER_MAP_BLOCKPIXEL_SIZE becomes 2.
         */
        fun setZoomLevel(stepVal : Int): Boolean{
            val zoomLevelFloat =
                when(stepVal){
                    1 -> 0.2f
                    2 -> 0.5f
                    3 -> 1f
                    4 -> 2f
                    5 -> 4f
                    6 -> 8f
                    else -> return false
                }
            setZoomLevel(zoomLevelFloat)
            // The step is stored outside the lock; onKeyInput reads it to work out the next step.
            PLAYER_MAP_ZOOM_STEP = stepVal
            return true
        }

        /**
         * Zero and negative factors are rejected because they would give an infinite or negative
         * pixel size. A factor of 0.2 gives a PLAYER_MAP_BLOCKPIXEL_SIZE of 5.
         */
        fun setZoomLevel(floatVal : Float): Boolean{
            if (floatVal <= 0) return false
            RealtimeMap.MINIMAP_RENDER_LOCK.withLock {
                PLAYER_MAP_BLOCKPIXEL_SIZE = 1f/floatVal
            }
            return true
        }


        fun setMapSizeBase(mapSize : Int){
            RealtimeMap.MINIMAP_RENDER_LOCK.withLock {
                MAP_SIZE_BASE = mapSize
            }
        }

        /**
         * Stores a new configured placement and derives its image size from MAP_SIZE_BASE and the
         * current scale step. Expanded mode is switched off first and the scale is reset to the
         * saved config step, so the stored image size is measured at the minimized scale.
         */
        fun setMiniMapPos(posX : Int, posY : Int,
                          pFrameWidth: Int, pFrameHeight: Int,
        ){

            if(PLAYER_EXPAND_MAP_GUI_ACTIVATED){ // Disable full scale
                PLAYER_EXPAND_MAP_GUI_ACTIVATED = false
                setMiniMapGuiScale(RealtimeMapConfig.mapGUIScaleStep.get())
            }

            RealtimeMap.MINIMAP_RENDER_LOCK.withLock {

                CONFIG_MINIMAP_POS.currentX = posX
                CONFIG_MINIMAP_POS.currentY = posY

                CONFIG_MINIMAP_POS.frameWidth = pFrameWidth
                CONFIG_MINIMAP_POS.frameHeight = pFrameHeight

                // If absoluteGuiScale returns 1.5 for the current step, a base of 100 gives a
                // 150-unit square.
                val mapSize = (MAP_SIZE_BASE * RealtimeMapConfigScreen.absoluteGuiScale(
                    MAP_GUI_SCALE_STEP)).toInt()
                CONFIG_MINIMAP_POS.imageWidth  = mapSize

                CONFIG_MINIMAP_POS.imageHeight = mapSize

                // The runtime frame is rebuilt from the config frame and its last-seen sizes are
                // zeroed before the lock is released. As a result, renderMiniMap never reads the
                // frame between these steps.
                RUNTIME_MINIMAP_POS = CONFIG_MINIMAP_POS.copy()

                RUNTIME_MINIMAP_POS.lastImageWidth = 0
                RUNTIME_MINIMAP_POS.lastImageHeight = 0
                RUNTIME_MINIMAP_POS.lastFrameWidth = 0
                RUNTIME_MINIMAP_POS.lastFrameHeight = 0

            }
        }

        /**
         * The step is stored before the lock is taken and the derived 2^step factor under it. Step
         * 0 gives 1.0, step 1 gives 2.0 and step -2 gives 0.25.
         */
        fun setMiniMapGuiScale(scale : Int){
            MAP_GUI_SCALE_STEP = scale
            val mapScaleFloat = 2.0.pow(MAP_GUI_SCALE_STEP).toFloat()
            RealtimeMap.MINIMAP_RENDER_LOCK.withLock {
                MAP_GUI_SCALE_FLOAT = mapScaleFloat
            }
        }

        /**
         * In expanded mode, the old increment is backed out and the new one applied, so the live
         * step stays at base plus increment. Example: base 0 with old increment 1 gives step 1,
         * and a new increment of 2 makes it 1 - 1 + 2 = 2. The new increment is then stored, so
         * closing expanded mode later subtracts the right amount.
         */
        fun setMiniMapGuiScaleExpandIncrement(inc: Int){
            if(PLAYER_EXPAND_MAP_GUI_ACTIVATED){// sync new scale increment
                setMiniMapGuiScale(MAP_GUI_SCALE_STEP - PLAYER_EXPAND_MAP_GUI_SCALE_INCREMENT + inc)
            }
            PLAYER_EXPAND_MAP_GUI_SCALE_INCREMENT = inc

        }

        fun setArrowDirectionScaleIncrement(scale : Float){

            RealtimeMap.MINIMAP_RENDER_LOCK.withLock {
                MAP_ARROW_DIRECTION_SCALE_INCREMENT = scale
            }

        }

        /**
         * Reads one typed argument and hands it to onSetValue. A success message is sent only when
         * the argument is non-null and the setter returns true. It returns 1 in every case, so
         * reporting a rejected value is left to onSetValue.
         */
        fun <T : Any> CommandContext<CommandSourceStack>.singleValueCommandHandler(
            configName: String,
            argumentName: String,
            clazz: Class<T>,
            onSetValue : (T) -> Boolean
        ): Int {
                val argValue: T? = this.getArgument(argumentName, clazz)
            if (argValue != null && onSetValue(argValue)) {
                this.source?.sendSuccess({
                    Component.literal("$configName set to $argValue")
                }, false)
            }
            return 1
        }

        /**
         * Sprite cache keyed by resource location. drawBlockSprite looks sprites up here, and
         * waterStillSprite and grassSprite read from it. The concurrent map permits reads and
         * writes from different threads.
         */
        val blockSprite = ConcurrentHashMap<ResourceLocation, TextureAtlasSprite>()

        /**
         * 50 ms is one game tick at 20 ticks per second, so blockTemporaryDelayUpdate is 40 ticks,
         * or 2000 ms.
         */
        val TICK_FLUID_MS : Long = 50L
        val blockTemporaryDelayUpdate : Long = TICK_FLUID_MS * 40
        /**
         * A state counts as temporary when it holds a non-source flowing fluid or is fire, meaning
         * Blocks.FIRE or any BaseFireBlock. Flowing water counts; a water source does not.
         */
        val blockTemporary : (BlockState) -> Boolean = {

            (it.fluidState.type is FlowingFluid && !it.fluidState.isSource)
                    || it.block == Blocks.FIRE
                    || it.block is BaseFireBlock

        }

        val waterStillResLoc by lazy { ResourceLocation.fromNamespaceAndPath("minecraft", "block/water_still") }
        /**
         * The !! throws on first access if blockSprite has no entry yet. The lazy value then stays
         * uninitialized, and the next access tries again.
         */
        val waterStillSprite : TextureAtlasSprite by lazy { blockSprite[waterStillResLoc]!! }
        val grassResLoc by lazy { ResourceLocation.fromNamespaceAndPath("minecraft", "block/grass_block_top") }
        val grassSprite : TextureAtlasSprite by lazy { blockSprite[grassResLoc]!! }


        private fun getBlockTexture(block: Block): TextureAtlasSprite? {
            val blockRegistryName = BuiltInRegistries.BLOCK.getKey(block)
            ResourceLocation.fromNamespaceAndPath(
                blockRegistryName.namespace,
                "textures/block/${blockRegistryName.path}.png")
            RealtimeMap.MINECRAFT.textureManager



            return null
        }

        fun initDBColor() {

            BuiltInRegistries.BLOCK.forEach { block ->
                val texture = getBlockTexture(block) ?: return@forEach
            }

        }


        // Method to calculate the dominant color from a NativeImage
        fun calculateDominantColorFrom(nativeImage: NativeImage): Int {
            // Each exact RGBA value is counted on its own, so shades one bit apart compete
            // separately. mutableMapOf keeps insertion order and maxByOrNull returns the first
            // maximum, so a tie goes to the colour found first in row-by-row scan order.
            val colorCount = mutableMapOf<Int, Int>()

            for (y in 0 until nativeImage.height) {
                for (x in 0 until nativeImage.width) {
                    val color = nativeImage.getPixelRGBA(x, y)

                    // Consider alpha  only if it's not fully transparent (i.e. alpha > 0)
                    if ((color shr 24) and 0xFF > 0) {
                        colorCount[color] = colorCount.getOrDefault(color, 0) + 1
                    }
                }
            }

            // Return the color with the highest count, ignoring ARGB values that are fully transparent
            return colorCount.maxByOrNull { it.value }?.key ?: 0xFFAAAAAA.toInt() // Default to light gray if no dominant color
        }

        // Helper method to adjust the brightness of a color
        fun adjustBrightness(color: Int, factor: Float): Int {
            val alpha = (color shr 24) and 0xFF
            val red = (color shr 16) and 0xFF
            val green = (color shr 8) and 0xFF
            val blue = color and 0xFF

            // The colour channels are scaled and clamped to 0..255 while alpha is kept. With
            // factor 1.5, red 200 becomes 255 and green 100 becomes 150; a negative factor clamps
            // every channel to 0.
            val newRed = (red * factor).coerceIn(0f, 255f).toInt()
            val newGreen = (green * factor).coerceIn(0f, 255f).toInt()
            val newBlue = (blue * factor).coerceIn(0f, 255f).toInt()

            return (alpha shl 24) or (newRed shl 16) or (newGreen shl 8) or newBlue
        }
    }

    init
    {
        BlockResLocRegistries.init()
    }

    @SubscribeEvent
    fun onRenderOverlay(event: RenderGuiEvent.Post)
    {
        val guiGraphics: GuiGraphics = event.guiGraphics

        // Called on every GUI frame, before the lock check and the screen check, so it runs even
        // on frames where the map is skipped.
        RenderRegistries.taskInRenderThread(guiGraphics)

        // skip this frame while another render or settings update holds the lock
        if (RealtimeMap.MINIMAP_RENDER_LOCK.isLocked.get())
            return

        // The lock is held for the whole draw, so setters that take it wait until the frame is
        // done. The map is drawn only when no screen is open and the HUD is visible. Any exception
        // is logged instead of leaving the event handler.
        RealtimeMap.MINIMAP_RENDER_LOCK.withLock{
            if(RealtimeMap.MINECRAFT.screen == null && !RealtimeMap.MINECRAFT.options.hideGui){
                try {

                    renderMiniMap(event.guiGraphics)

                }catch (e: Exception){
                    RealtimeMap.LOGGER.info("${e.message}\n\n${e.stackTraceToString()}")
                }
            }

        }

    }

    @SubscribeEvent
    fun onWorldTick(event: LevelTickEvent.Post)
    {
        // Adds one to MINIMAP_TICK after each level tick event.
        RealtimeMap.MINIMAP_TICK.incrementAndGet()
    }

    @SubscribeEvent
    fun onLevelSave(event: PlayerEvent.SaveToFile)
    {

    }

    @SubscribeEvent
    fun onLevelSave(event: PlayerEvent.LoadFromFile)
    {

    }

    @SubscribeEvent
    fun onPlayerLogin(event: PlayerEvent.PlayerLoggedInEvent)
    {


        // The zoom reset runs after applyConfig, so each login starts at step 3. The Timer then
        // runs LoginSavePathTask every 500 ms after a 1 s delay.
        RealtimeMapConfig.applyConfig()
        setZoomLevel(3)

        Timer().scheduleAtFixedRate(LoginSavePathTask(event), 1000, 500)

    }

    @SubscribeEvent
    fun onPlayerLogin(event: PlayerEvent.PlayerLoggedOutEvent)
    {
        RenderRegistries.destroy()
    }

    // Each block-change event variant funnels into updateMapBlock. Only NeighborNotifyEvent also
    // contributes notified sides there.
    @SubscribeEvent
    fun onBlockEvent(event: BlockEvent.FluidPlaceBlockEvent)
    {
        updateMapBlock(event)
    }
    @SubscribeEvent
    fun onBlockEvent(event: BlockEvent.BreakEvent)
    {
        updateMapBlock(event)
    }
    @SubscribeEvent
    fun onBlockEvent(event: BlockEvent.BlockToolModificationEvent)
    {
        updateMapBlock(event)
    }
    @SubscribeEvent
    fun onBlockEvent(event: BlockEvent.EntityPlaceEvent)
    {
        updateMapBlock(event)
    }

    @SubscribeEvent
    fun onBlockEvent(event: BlockEvent.EntityMultiPlaceEvent)
    {
        updateMapBlock(event)
    }

    @SubscribeEvent
    fun onBlockEvent(event: BlockEvent.FarmlandTrampleEvent)
    {
        updateMapBlock(event)
    }

    @SubscribeEvent
    fun onBlockEvent(event : BlockEvent.NeighborNotifyEvent)
    {
        updateMapBlock(event)
    }

    // Routes a block change into the tile that covers its coordinate. A lasting change adds the
    // coordinate to the tile's unloaded set and flags the tile for a partial update. A fire change
    // records the position and any notified neighbours as temporary and drives one
    // FireTileTimerTask per tile and block. A fluid change predicts the whole flow, tags every
    // tile it crosses, and drives one FluidTileTimerTask per tile.
    fun updateMapBlock(event : BlockEvent)
    {
        // Events that arrive before RealtimeMap reports ready are ignored.
        if (!RealtimeMap.isReadyToStart())
            return

        val pos = event.pos
        val player = RealtimeMap.MINECRAFT.player!!
        val level = player.level()
        val levelDimension = level.dimension().location()

        val coordinate = Coord2D(pos)

        val traceMode = PLAYER_MAP_SCANNER_MODE

        // If no tile is registered for this coordinate in the current dimension and trace mode,
        // there is nothing to update, so the event is dropped.
        val data = RenderRegistries.getRegistryBy(levelDimension,traceMode, coordinate, ThreadWorks.NoThread()) ?:
        return


        // currentState is what the level holds now and event.state is the state the event carries.
        // A change is temporary if either side is fire or flowing fluid, so both placing and
        // clearing such blocks take the temporary path.
        val currentState = level.getBlockState(pos)
        val futureUpdateState = event.state

        val isAddingTempBlock = blockTemporary(futureUpdateState)
        val isRemovingTempBlock = blockTemporary(currentState)


        // When neither side is temporary, only the coordinate is queued, inside
        // getUnloadedBlockPos's callback. The tile is flagged to update unloaded positions only.
        if(!isAddingTempBlock && !isRemovingTempBlock)
        {

            data.getUnloadedBlockPos{
                it.add(coordinate)
                data.isRequestedForUpdate = RenderMapTile.RequestUpdate.UNLOADED_BLOCKPOS_ONLY
            }

        } else
        {
            // With one side temporary and neither side a FlowingFluid, this branch handles fire.
            if(futureUpdateState.fluidState.type !is FlowingFluid
                && currentState.fluidState.type !is FlowingFluid) {

                // record the temporary block (and notified neighbours) for this tile
                data.getTempBlockPos {
                    it.add(pos)
                    if(event is BlockEvent.NeighborNotifyEvent) {
                        for (d in event.notifiedSides)
                            it += pos.relative(d)
                    }
                }

                // reuse the running delayed timer of this tile and block, or start a new one
                val tileId = data.rangeBlockPosCoordinates
                val tileTimerKey = TileTimer.buildKeyBy(tileId , futureUpdateState.block)
                // Keys combine the tile and the block, so two fires in one tile share a timer.
                // Whatever runs under the key must be a TaskAtFixedRateUntilReachTaskDelayed for
                // the cast to hold.
                val tileTimer = if (TileTimer.isOnRunning(tileTimerKey))
                    TileTimer.getRunningTaskDelayed(tileTimerKey) as TileTimer.TaskAtFixedRateUntilReachTaskDelayed
                else
                    FireTileTimerTask(data, tileTimerKey , level)
                // schedule is called for reused and new timers alike, and then the trigger
                // callback fires at once. The fluid branch calls onFixedRateCallback instead.
                TileTimer.schedule(tileTimer)
                tileTimer.onTriggerCallback()


            } else {

                // mark every tile touched by the predicted fluid flow for update
                val predictedFlowBlockPos =
                    FluidMapping.predictAllFlowingBlock(level ,pos,  futureUpdateState.fluidState.amount) + pos
                // The source position is appended to the predicted flow. The HashSet keeps each
                // tile once even when many flow cells fall inside it. The origin tile is added
                // last, so it is included even if no predicted cell maps to it.
                val listDataCurrIntersect = HashSet<RenderMapTile.Data>()
                predictedFlowBlockPos.forEach {
                    val flowTile = RenderRegistries.getRegistryBy(levelDimension, traceMode, Coord2D(it), ThreadWorks.NoThread())
                    if(flowTile != null)
                    listDataCurrIntersect += flowTile
                }
                listDataCurrIntersect += data


                // Every intersected tile receives the full predicted set, not only its own cells.
                // All tiles get their positions before the timer loop below starts.
                listDataCurrIntersect.forEach { tile ->
                    tile.getTempBlockPos {
                        it.addAll(predictedFlowBlockPos)
                    }
                }

                // There is one timer per tile and fluid block. A running timer is reused, so
                // repeated flow events in a tile share it instead of creating new ones.
                listDataCurrIntersect.forEach {
                    val tileId = it.rangeBlockPosCoordinates
                    val tileTimerKey = TileTimer.buildKeyBy(tileId , futureUpdateState.block)
                    val tileTimer = if (TileTimer.isOnRunning(tileTimerKey))
                        TileTimer.getRunningTaskDelayed(tileTimerKey) as TileTimer.TaskAtFixedRateUntilReachTaskDelayed
                    else
                        FluidTileTimerTask(it, event , tileTimerKey)
                    TileTimer.schedule(tileTimer)
                    tileTimer.onFixedRateCallback()
                }


            }

        }

    }

    @SubscribeEvent
    fun onChunkDataLoad(event: ChunkDataEvent.Load) {
    }

    @SubscribeEvent
    fun onChunkLoad(event: ChunkEvent.Load) {
    }

    // Registers the minimap commands by passing each path array and argument tree to
    // CommonTools.CommandsHelper.register. The size and scale commands also set and save the
    // matching RealtimeMapConfig value, while the zoom commands only change the in-memory setting.
    @SubscribeEvent
    fun onRegisterCommands(event: RegisterCommandsEvent)
    {

        run {
            // The label only names the block. Both this run and the unlabeled code after it
            // register a setZoomLevel variant.
            run singleValueCommandHandler@
            {
                val commandAddress = arrayOf("setZoomLevel","byStep")
                // An out-of-range step reports an error through sendFailure and returns false,
                // which also suppresses the success message.
                val tree = Commands.argument("step",  IntegerArgumentType.integer())
                    .executes{ ctx ->
                        ctx.singleValueCommandHandler<Int>("setZoomLevel (byStep)", "step",  Int::class.java)
                        {

                            val isSet = setZoomLevel(it)
                            if (!isSet)
                                ctx.source?.sendFailure( Component.literal("Error. The zoom level step values consist of 1 to 6"))
                            isSet
                        }
                    }
                CommonTools.CommandsHelper.register(event, commandAddress, tree)

            }

            val commandAddress = arrayOf("setZoomLevel","byFloatingNumber")

            val tree = Commands.argument("floatingNumber", FloatArgumentType.floatArg())
                .executes{ ctx ->
                    ctx.singleValueCommandHandler<Float>("setZoomLevel (byFloatingNumber)", "floatingNumber",  Float::class.java)
                    {
                        val isSet = setZoomLevel(it)
                        if (!isSet)
                            ctx.source?.sendFailure( Component.literal("Error. The zoom level must be greater than 0"))
                        isSet
                    }
                }

            CommonTools.CommandsHelper.register(event, commandAddress, tree)
        }


        run {


            val commandAddress = arrayOf("setSize","scannerBase")
            val tree = Commands.argument("value", IntegerArgumentType.integer())
                .executes { ctx ->
                    ctx.singleValueCommandHandler<Int>("scannerBase", "value",  Int::class.java)
                    {
                        // The new base is applied to the live map first and then saved to the
                        // config.
                        setMapSizeBase(it)
                        RealtimeMapConfig.mapSizeBase.set(it)
                        RealtimeMapConfig.mapSizeBase.save()
                        true
                    }
                }

            CommonTools.CommandsHelper.register(event, commandAddress, tree)

        }


        run {


            val commandAddress = arrayOf("setSize","minimizedModeScale")
            // The value is a power-of-two step, not a size: 1 doubles the map, 0 keeps it and -1
            // halves it.
            val tree = Commands.argument("value", IntegerArgumentType.integer())
                .executes { ctx ->
                    ctx.singleValueCommandHandler<Int>("minimizedModeScale", "value",  Int::class.java)
                    {
                        setMiniMapGuiScale(it)
                        RealtimeMapConfig.mapGUIScaleStep.set(it)
                        RealtimeMapConfig.mapGUIScaleStep.save()
                        true
                    }
                }

            CommonTools.CommandsHelper.register(event, commandAddress, tree)

        }

        run {


            val commandAddress = arrayOf("setSize","expandedModeIncrement")
            val tree = Commands.argument("value", IntegerArgumentType.integer())
                .executes { ctx ->
                    ctx.singleValueCommandHandler<Int>("expandedModeIncrement", "value",  Int::class.java)
                    {
                        // Routed through setMiniMapGuiScaleExpandIncrement so an already-expanded
                        // map is rescaled at once.
                        setMiniMapGuiScaleExpandIncrement(it)
                        RealtimeMapConfig.mapGUIScaleStepExpandIncrement.set(it)
                        RealtimeMapConfig.mapGUIScaleStepExpandIncrement.save()
                        true
                    }
                }

            CommonTools.CommandsHelper.register(event, commandAddress, tree)

        }

        run {


            val commandAddress = arrayOf("setSize","arrowDirectionScale")
            // Parsed and saved as a double, but narrowed to Float for the renderer.
            val tree = Commands.argument("value", DoubleArgumentType.doubleArg())
                .executes { ctx ->
                    ctx.singleValueCommandHandler<Double>("arrowDirectionScale", "value",  Double::class.java)
                    {
                        setArrowDirectionScaleIncrement(it.toFloat())
                        RealtimeMapConfig.arrowDirectionScaleIncrement.set(it)
                        RealtimeMapConfig.arrowDirectionScaleIncrement.save()
                        true
                    }
                }

            CommonTools.CommandsHelper.register(event, commandAddress, tree)

        }


        run {


            val commandAddress = arrayOf("clear", "var")
            // Clears both the tile and region registries in one command and returns SINGLE_SUCCESS
            // without a chat message.
            val tree = Commands.literal("registries").executes {
                RenderRegistries.clearTileRegistries()
                RenderRegistries.clearRegionRegistries()
                Command.SINGLE_SUCCESS
            }

            CommonTools.CommandsHelper.register(event, commandAddress, tree)

        }


    }



    @SubscribeEvent
    fun onKeyInput(event: InputEvent.Key) {



        // Only action 1, the GLFW press code, is handled, so key repeats and releases do nothing.
        if (event.action == 1) {
            when (event.key) {
                KEY_STEPUP_ZOOMLEVEL,
                KEY_STEPDOWN_ZOOMLEVEL
                -> {
                    var newZoomLevel = PLAYER_MAP_ZOOM_STEP
                    when (event.key) {
                        // Steps are clamped to 1..6, so pressing up at step 6 leaves it at 6. In
                        // that case setZoomLevel is skipped.
                        KEY_STEPUP_ZOOMLEVEL -> newZoomLevel = min(PLAYER_MAP_ZOOM_STEP + 1, 6)
                        KEY_STEPDOWN_ZOOMLEVEL -> newZoomLevel = max(PLAYER_MAP_ZOOM_STEP - 1, 1)
                        else ->{}
                    }
                    if (newZoomLevel != PLAYER_MAP_ZOOM_STEP) {
                        setZoomLevel(newZoomLevel)
                    }
                }

                KEY_EXPAND_MAP
                ->{
                    // Opening adds the increment and closing subtracts it, so the step returns to
                    // where it was. The step is changed directly and then passed to
                    // setMiniMapGuiScale to refresh the float factor.
                    PLAYER_EXPAND_MAP_GUI_ACTIVATED = !PLAYER_EXPAND_MAP_GUI_ACTIVATED
                    if(PLAYER_EXPAND_MAP_GUI_ACTIVATED){
                        MAP_GUI_SCALE_STEP += PLAYER_EXPAND_MAP_GUI_SCALE_INCREMENT
                    }else{
                        MAP_GUI_SCALE_STEP -= PLAYER_EXPAND_MAP_GUI_SCALE_INCREMENT
                    }

                    setMiniMapGuiScale(MAP_GUI_SCALE_STEP)

                }
            }

        }
    }

    // Runs with MINIMAP_RENDER_LOCK held. It computes the on-screen map size, lets
    // MINIMAP_POS_ADJUSTER place the runtime frame, and draws the latest scanned region through
    // MiniMapRenderManager. It then draws the direction arrow at the map centre.
    private fun renderMiniMap(guiGraphics: GuiGraphics)
    {
        val poseStack = guiGraphics.pose()

        val player = RealtimeMap.MINECRAFT.player ?: return

        val wGuiScale = RealtimeMap.MINECRAFT.window.guiScale
        val normalizeGuiScale = CommonTools.normalizeWindowGuiScale(wGuiScale.toInt())

        // A window GUI scale divisible by 3 gets an extra 1.33333 factor. Example:
        // MAP_GUI_SCALE_FLOAT 1, wGuiScale 3 and a normalized scale of 1 give 1.33333, so a base
        // of 100 gives a 133-unit map.
        val renderGUIScale = MAP_GUI_SCALE_FLOAT *
                ((if(wGuiScale %
                    3.0 == 0.0) 1.33333f else 1f) *
                normalizeGuiScale)
        val renderGUIMapSize = (MAP_SIZE_BASE * renderGUIScale).toInt()

        RUNTIME_MINIMAP_POS.imageWidth = renderGUIMapSize
        RUNTIME_MINIMAP_POS.imageHeight = renderGUIMapSize

        MINIMAP_POS_ADJUSTER.adjustPos(RUNTIME_MINIMAP_POS, CONFIG_MINIMAP_POS)


        // The position is read from the runtime frame only after adjustPos has run on it.
        val mapGUIPosX = RUNTIME_MINIMAP_POS.currentX
        val mapGUIPosY = RUNTIME_MINIMAP_POS.currentY




        // Nothing is drawn while regKey is null. The offsets passed are the truncated minus the
        // exact player coordinate: playerX 10.75 gives -0.75, and -3.25 gives 0.25 because toInt
        // truncates toward zero.
        RenderRegistries.latestRenderCoord.sync { lrp ->
            lrp.regKey?.run {

                MiniMapRenderManager.renderToScreen(
                    poseStack, guiGraphics,
                    lrp.mapRectRadiusScanner, this,
                    lrp.listRegion, lrp.playerMapBlockPixelSize,
                    (lrp.playerX.toInt() - lrp.playerX),
                    (lrp.playerZ.toInt() - lrp.playerZ),
                    mapGUIPosX.toDouble(),
                    mapGUIPosY.toDouble(),
                    renderGUIMapSize,
                    renderGUIScale
                )
            }
        }


        RealtimeMap.MINECRAFT.mainRenderTarget.bindWrite(true)

        RealtimeMap.MINECRAFT.mainRenderTarget.bindRead()

        poseStack.pushPose()

        poseStack.translate(mapGUIPosX.toDouble(), mapGUIPosY.toDouble(), 0.0)

        // The arrow pivots at the map centre, half of renderGUIMapSize on both axes.
        val playerSpriteX = renderGUIMapSize / 2
        val playerSpriteZ = renderGUIMapSize /2

        val directArrowAbsSize = 32
        // Arrow size is 8 times the normalized scale plus the increment, truncated: scale 2 and
        // increment 0.5 give 20. The 32-square texture is drawn inscribed into that size.
        val directArrowSize = (8 * (normalizeGuiScale + MAP_ARROW_DIRECTION_SCALE_INCREMENT)).toInt()
        val normalizePos = -(directArrowSize / 2.0)


        // 180 degrees are added to the head yaw before it is converted to radians for the Z
        // rotation.
        val rotationDegrees = player.yHeadRot.toDouble() + 180 // Adjust based on player's head rotation

        // Apply transformations
        poseStack.translate(playerSpriteX.toDouble(), playerSpriteZ.toDouble(), 0.0) // Translate to center
        // Translating to the centre, rotating, then shifting back by half the arrow makes it spin
        // around its own middle rather than its top-left corner.
        poseStack.mulPose( Quaternionf().rotateZ(Math.toRadians(rotationDegrees).toFloat())) // Rotate
        poseStack.translate(normalizePos, normalizePos, 0.0) // Translate back

        drawSprite(guiGraphics, RealtimeMap.DIRECTION_ARROW,
            0, 0,  directArrowSize, directArrowSize, directArrowAbsSize, directArrowAbsSize)

         // Restores the pose so the arrow's translation and rotation do not carry into later HUD
         // drawing.
         poseStack.popPose()

    }

    // Draws the game's FPS string in white, with no shadow, at offset (10, 10) inside its own
    // push/pop.
    private fun renderFPS(guiGraphics: GuiGraphics)
    {
        val poseStack = guiGraphics.pose()
        poseStack.pushPose()
        poseStack.translate(10.0f, 10.0f, 0.0f)
        guiGraphics.drawString(RealtimeMap.MINECRAFT.font, RealtimeMap.MINECRAFT.fpsString, 0, 0, 0xFFFFFF, false)
        poseStack.popPose()
    }

    // Turns a width and height into the end corners that GuiGraphics.fill expects, and passes z
    // only when one is given.
    private fun fillRect(guiGraphics: GuiGraphics, x: Int, y: Int, width: Int, height: Int, color: Int, z: Int? = null)
    {
            if (z != null) {
                guiGraphics.fill(x, y, x + width, y + height, z, color)
            } else {
                guiGraphics.fill(x, y, x + width, y + height, color)
            }

    }

    // A pixel here is a square of size by size.
    private fun drawPixel(guiGraphics: GuiGraphics, x: Int, y: Int, color: Int, size: Int = 1)
    {
        fillRect(guiGraphics, x, y, size, size, color)
    }

    // Tint is applied through the global shader colour and reset to opaque white afterwards, so
    // later draws are untinted. Colours are ARGB: 0x80FF0000 gives red with alpha of about 0.5.
    private fun drawSprite(guiGraphics: GuiGraphics, sprite: ResourceLocation, x: Int, y: Int,
                           relativeWidth: Int, relativeHeight: Int, absWidth: Int, absHeight: Int,
                           tintColor: Int? = null)
    {

        if (tintColor != null) {
            val a = (tintColor shr 24 and 0xFF) / 255f // Alpha
            val r = (tintColor shr 16 and 0xFF) / 255f // Red
            val g = (tintColor shr 8 and 0xFF) / 255f  // Green
            val b = (tintColor and 0xFF) / 255f        // Blue
            RenderSystem.setShaderColor(r, g, b, a) // Set the tint color
        }

        Minecraft.getInstance().textureManager.bindForSetup(sprite)

        guiGraphics.blitInscribed(sprite,x,y, relativeWidth, relativeHeight, absWidth,absHeight)

        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f) // Reset the tint color

    }

    // Draws the atlas sprite as a square at blit offset 1. The Float size is truncated, so 2.9
    // draws at 2.
    private fun drawSprite(guiGraphics: GuiGraphics, sprite: TextureAtlasSprite, x: Int, y: Int,
                           size: Float = 1f,
                           tintColor: Int? = null)
    {

        if (tintColor != null) {
            val a = (tintColor shr 24 and 0xFF) / 255f // Alpha
            val r = (tintColor shr 16 and 0xFF) / 255f // Red
            val g = (tintColor shr 8 and 0xFF) / 255f  // Green
            val b = (tintColor and 0xFF) / 255f        // Blue
            RenderSystem.setShaderColor(r, g, b, a) // Set the tint color
        }

        Minecraft.getInstance().textureManager.bindForSetup(sprite.atlasLocation())

        guiGraphics.blit(x,y,1,size.toInt(), size.toInt(), sprite)

        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f) // Reset the tint color

    }

    private fun drawEntity(poseStack : PoseStack, blockEntityType: BlockEntityType<out BlockEntity>, blockState: BlockState,
                           x: Int, z: Int, size: Float = 16f)
    {
        // Builds a block entity at BlockPos.ZERO only so it can be rendered; if create returns
        // null, nothing is drawn.
        val blockEntity = blockEntityType.create(BlockPos.ZERO, blockState)

        if ( blockEntity != null) {


            poseStack.pushPose()


            val bufferBuilder = RealtimeMap.MINECRAFT.renderBuffers().bufferSource()
            poseStack.translate(x.toDouble(), z.toDouble(), 0.0)
            poseStack.scale(size, size, size)


            poseStack.translate(0.5, 0.5, 0.5)                      // Move to the center of the block
            // The block is flipped 180 degrees about Z around its own centre, and both shader
            // lights point the same way.
            poseStack.mulPose(Quaternionf().rotateZ(Math.toRadians(180.0).toFloat()))
            poseStack.translate(-0.5, -0.5, -0.5)                      // Move back from the center of the block
            // Set shader lighting to something more neutral
            val front = Vector3f(0f, 0f, -1f) // normalized; typical "front light" direction
            val back = Vector3f(0f, 0f, -1f)
            RenderSystem.setShaderLights(front,back)


            // 0x00F000F0 is the packed full-bright light value, so the entity is lit the same
            // regardless of the world.
            blockEntityRenderDispatcher.renderItem(
                blockEntity,
                poseStack,
                bufferBuilder,
                0x00F000F0,
                OverlayTexture.NO_OVERLAY,
            )

            bufferBuilder.endBatch() // Must call it to flush the batch
            poseStack.popPose()


        }

    }

    // Renders the block entity into an offscreen target of the given size and copies its pixels
    // into a NativeImage. The main target is rebound before the file is written. Returns false
    // only on IOException, and the image is closed on both paths.
    fun saveBlockEntityTexture(poseStack : PoseStack,
                               blockEntity: BlockEntity,
                               width: Int,
                               height: Int,
                               filePath: String
    ): Boolean {
        val mc = Minecraft.getInstance()
        val blockEntityRenderer = mc.blockEntityRenderDispatcher

        // Bind framebuffer
        val renderTarget = TextureTarget(width, height, true, Minecraft.ON_OSX)
        renderTarget.setClearColor(0.0f, 0.0f, 0.0f, 0.0f)
        renderTarget.bindWrite(true)
        RenderSystem.clear(GL11.GL_COLOR_BUFFER_BIT or GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX)

        // Setup OpenGL state
        RenderSystem.setShader { GameRenderer.getPositionColorShader() }

        // Prepare rendering
        val bufferSource = mc.renderBuffers().bufferSource()

        // Render block entity
        blockEntityRenderer.renderItem(
            blockEntity,
            poseStack,
            bufferSource,
            0x00F000F0,
            OverlayTexture.NO_OVERLAY,
        )
        bufferSource.endBatch()

        // Capture image data
        val image = NativeImage( width, height, false)
        val pixels = IntArray(width * height)
        RenderSystem.bindTexture(renderTarget.colorTextureId)
        GL11.glReadPixels(
            0,
            0,
            width,
            height,
            GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE,
            pixels
        )
        // Pixels are row-major, so index i goes to (i % width, i / width); with width 4, index 9
        // lands at (1, 2).
        pixels.forEachIndexed { i, abgr -> image.setPixelRGBA(i % width, i / width, abgr) }

        // Restore framebuffer
        mc.mainRenderTarget.bindWrite(true)
        renderTarget.destroyBuffers()

        // Save to file
        try {
            image.writeToFile(File(filePath))
            image.close()
            return true
        } catch (e: IOException) {
            println("Failed to save BlockEntity texture: ${e.message}")
            image.close()
            return false
        }
    }

    // Draws the state as one block at the fixed offset (20, 20), using the GUI render type and
    // full-bright light. The buffer is flushed before the pose is popped.
    private fun renderBlockState(poseStack: PoseStack, blockState: BlockState){
        val minecraft = Minecraft.getInstance()
        val blockRendererDispatcher = minecraft.blockRenderer
        val modelData = ModelData.EMPTY
        val chunkMapTaskMapRenderType = RenderType.gui()
        val bufferBuilder = RealtimeMap.MINECRAFT.renderBuffers().bufferSource()

        poseStack.pushPose()
        poseStack.translate(20.0, 20.0, 0.0) // Z is set to 0 because 2D UI usually lies on that plane
        poseStack.scale(1f,1f,1f)

        blockRendererDispatcher.renderSingleBlock(

            blockState,
            poseStack,
            bufferBuilder, 0x00F000F0,
            OverlayTexture.NO_OVERLAY,
            modelData,
            chunkMapTaskMapRenderType
    )


        bufferBuilder.endBatch() // Must call it to flush the batch
        poseStack.popPose()

    }

    // Finds a sprite for the traced block in three tries: a remapped path with _flow or _still for
    // water and lava, the raw registry key, then the grass top for grass_block. Chests are drawn
    // as block entities instead. If no sprite is cached, nothing is drawn.
    private fun drawBlockSprite(poseStack : PoseStack, traceBlock: TraceBlock, guiGraphics: GuiGraphics, spriteX: Int, spriteZ: Int,
                                blockPixelSize: Float)
    {
        val resLoc = BuiltInRegistries.BLOCK.getKey(traceBlock.state.block)

        // Flowing water looks up block/water_flow, and a water source looks up block/water_still.
        val layeredFilter = if(resLoc.path == "water" || resLoc.path == "lava")
            if(isFluidFlowing(traceBlock.state)) "_flow" else "_still"
        else ""


        // Blocks are mapped to a texture path that stands for them on the map; for example,
        // oak_stairs uses block/oak_planks.
        val reformPath = when(resLoc.path){
            "sticky_piston" -> "block/piston_top_sticky"
            "potted_dandelion" -> "block/dandelion"
            "tall_grass" -> "block/short_grass"
            "potted_poppy" -> "block/poppy"
            "potted_oxeye_daisy" -> "block/oxeye_daisy"
            "oak_fence_gate" -> "block/oak_planks"
            "oak_fence" -> "block/oak_planks"
            "oak_wood" -> "block/oak_log"
            "stripped_oak_wood" -> "block/stripped_oak_log"
            "oak_stairs" -> "block/oak_planks"
            "oak_slab" -> "block/oak_planks"
            "chest" ,"trapped_chest" -> {
                drawEntity(poseStack, BlockEntityType.CHEST, traceBlock.state, spriteX,spriteZ, blockPixelSize  )
                return
            }
            "tall_seagrass" -> "block/seagrass"
            else -> "block/" + resLoc.path
        }

        val resLocBlock = ResourceLocation.fromNamespaceAndPath(resLoc.namespace,
            reformPath + layeredFilter)
        // blockResLoc records which key actually matched, because the underlay choice below is
        // keyed on it. When the plain registry key matches, its path has no block/ prefix, so no
        // underlay applies.
        var blockResLoc : ResourceLocation = resLoc
        val sprite = blockSprite[resLocBlock]?.also { blockResLoc = resLocBlock }
            ?: blockSprite[resLoc]
            ?: if( resLoc.path == "grass_block") {
                blockResLoc = grassResLoc
                grassSprite
            } else null
        if(sprite == null){
            return
        }

        // Seagrass gets a water underlay and small plants a grass underlay. The underlay is drawn
        // first so the plant sprite lands on top.
        when(blockResLoc.path){
            "block/seagrass" -> drawSprite(guiGraphics, waterStillSprite, spriteX, spriteZ, blockPixelSize)
            "block/poppy", "block/dandelion",
            "block/oxeye_daisy", "block/tall_grass", "block/short_grass",
            "block/fern", "block/large_fern" -> drawSprite(guiGraphics, grassSprite, spriteX, spriteZ, blockPixelSize)
        }

        drawSprite(guiGraphics, sprite, spriteX, spriteZ, blockPixelSize)


    }

    // Returns a sprite only when the renderer is a PlayerRenderer and the skin texture is a
    // TextureAtlas; otherwise it returns null.
    private fun getPlayerHeadSprite(player: LocalPlayer): TextureAtlasSprite?
    {
        val entityRenderDispatcher = RealtimeMap.MINECRAFT.entityRenderDispatcher
        val renderer = entityRenderDispatcher.getRenderer(player)
        if(renderer !is PlayerRenderer) return null
        val skinLocation = player.skin.texture()
        val abstractTexture = RealtimeMap.MINECRAFT.textureManager.getTexture(skinLocation)
        if(abstractTexture is TextureAtlas)
        {
            return abstractTexture.getSprite(skinLocation)
        }
        return null
    }


    // True for any non-empty, non-source fluid: a water source gives false and flowing lava gives
    // true.
    private fun isFluidFlowing(blockState: BlockState): Boolean
    {
        val fluidState = blockState.fluidState
        return !fluidState.isEmpty && !fluidState.isSource
    }

}
