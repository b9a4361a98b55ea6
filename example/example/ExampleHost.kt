// The host's part, played by this example: it boots evvovan_lite_map in the stand-in host (stubs/) the way NeoForge
// with KotlinForForge loads it, builds a small world and plays a short session. Tests boot the host through it too.
package example

import com.evvovan.evvovan_lite_map.RealtimeMap
import com.mojang.brigadier.CommandDispatcher
import java.io.File
import javax.imageio.ImageIO
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.player.LocalPlayer
import net.minecraft.client.renderer.texture.TextureAtlas
import net.minecraft.commands.CommandSourceStack
import net.minecraft.core.BlockPos
import net.minecraft.server.MinecraftServer
import net.minecraft.world.level.Level
import net.minecraft.world.level.LevelAccessor
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.entity.BlockEntityType
import net.minecraft.world.level.block.state.BlockState
import net.neoforged.bus.EventBus
import net.neoforged.fml.ModContainer
import net.neoforged.fml.common.EventBusSubscriber
import net.neoforged.fml.event.config.ModConfigEvent
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent
import net.neoforged.neoforge.client.event.RenderGuiEvent
import net.neoforged.neoforge.client.event.TextureAtlasStitchedEvent
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.RegisterCommandsEvent
import net.neoforged.neoforge.event.entity.player.PlayerEvent
import net.neoforged.neoforge.event.level.BlockEvent
import net.neoforged.neoforge.event.tick.LevelTickEvent

/**
 * Holds the one booted host: boot fills minecraft and mod, and login, tick, changeBlock and
 * runCommand reuse them.
 */
object ExampleHost {
    lateinit var minecraft: Minecraft
    val modBus = EventBus()
    val container = ModContainer(RealtimeMap.MODID)
    val dispatcher = CommandDispatcher<CommandSourceStack>()
    lateinit var mod: RealtimeMap

    // loads the mod once per process, as NeoForge does at game start
    fun boot(gameDir: File) {
        // A second call, as when several tests boot, returns here, so the mod is never built twice
        // on these buses.
        if (::minecraft.isInitialized) return
        minecraft = Minecraft(gameDir)
        // The mod and its subscribers must exist before the events below are posted, or their
        // handlers miss them; first at the config event throws if the container holds no config by
        // then.
        mod = RealtimeMap(modBus, container)
        registerEventBusSubscribers()
        modBus.post(FMLClientSetupEvent())
        // The as cast throws if the block atlas texture is not a TextureAtlas, null included.
        modBus.post(TextureAtlasStitchedEvent(minecraft.textureManager.getTexture(TextureAtlas.LOCATION_BLOCKS) as TextureAtlas))
        modBus.post(ModConfigEvent.Loading(container.configs.first()))
        NeoForge.EVENT_BUS.post(RegisterCommandsEvent(dispatcher))
    }

    // KotlinForForge registers each object of the mod annotated @EventBusSubscriber on the bus it names
    private fun registerEventBusSubscribers() {
        val loader = RealtimeMap::class.java.classLoader
        // The classes must lie unpacked in a directory: for a jar, listFiles finds no directory,
        // returns null and the !! throws.
        val modRoot = File(RealtimeMap::class.java.protectionDomain.codeSource.location.toURI())
        val dir = File(modRoot, RealtimeMap::class.java.packageName.replace('.', '/'))
        // listFiles gives no set order, so sorting by name keeps the registration order stable
        // from run to run.
        for (file in dir.listFiles()!!.filter { it.name.endsWith(".class") }.sortedBy { it.name }) {
            // With false, no static initialiser runs while scanning; nested classes such as
            // A$B.class give their binary name, which forName accepts.
            val clazz = Class.forName("${RealtimeMap::class.java.packageName}.${file.name.removeSuffix(".class")}", false, loader)
            val subscriber = clazz.getAnnotation(EventBusSubscriber::class.java) ?: continue
            // A Kotlin object keeps its instance in the static INSTANCE field; without one,
            // getField throws and the class itself is registered instead.
            val target = runCatching { clazz.getField("INSTANCE").get(null) }.getOrDefault(clazz)
            (if (subscriber.bus == EventBusSubscriber.Bus.MOD) modBus else NeoForge.EVENT_BUS).register(target)
        }
    }

    // grass land around the origin with a pond, sand, a few trees, a chest and a pumpkin
    fun buildWorld(): ClientLevel {
        val level = ClientLevel(Level.OVERWORLD)
        // Chunks -3 to 2 on each axis, 36 in all, cover blocks -48 to 47, the square filled below.
        for (cx in -3..2) for (cz in -3..2) level.loadChunk(cx, cz)
        for (x in -48..47) for (z in -48..47) {
            level.setBlock(BlockPos(x, 62, z), Blocks.DIRT.defaultBlockState(), 3)
            // Squared distance from (8, 8): (11, 8) gives 9, water; (12, 8) gives 16, sand; (13,
            // 8) gives 25, grass.
            val inPond = (x - 8) * (x - 8) + (z - 8) * (z - 8)
            level.setBlock(BlockPos(x, 63, z), when {
                inPond <= 9 -> Blocks.WATER.defaultBlockState()
                inPond <= 16 -> Blocks.SAND.defaultBlockState()
                else -> Blocks.GRASS_BLOCK.defaultBlockState()
            }, 3)
        }
        for ((tx, tz) in listOf(-10 to -8, -16 to 4, 12 to -14)) {
            for (y in 64..67) level.setBlock(BlockPos(tx, y, tz), Blocks.OAK_LOG.defaultBlockState(), 3)
            // Leaves fill 5 by 5 at heights 66 to 68 but skip the trunk column below 68, giving 73
            // leaf blocks per tree.
            for (dx in -2..2) for (dz in -2..2) for (y in 66..68)
                if (dx != 0 || dz != 0 || y == 68) level.setBlock(BlockPos(tx + dx, y, tz + dz), Blocks.OAK_LEAVES.defaultBlockState(), 3)
        }
        val chestPos = BlockPos(3, 64, -5)
        level.setBlock(chestPos, Blocks.CHEST.defaultBlockState(), 3)
        // The block goes in before its block entity; a null from create throws at the !!.
        level.setBlockEntity(BlockEntityType.CHEST.create(chestPos, Blocks.CHEST.defaultBlockState())!!)
        level.setBlock(BlockPos(-4, 64, 6), Blocks.PUMPKIN.defaultBlockState(), 3)
        return level
    }

    fun login(level: ClientLevel, worldDir: File): LocalPlayer {
        // The player stands at the centre of column (0, 0), on top of the grass surface.
        val player = LocalPlayer(level, MinecraftServer(worldDir.toPath()))
        player.setPos(0.5, 64.0, 0.5)
        minecraft.level = level
        minecraft.player = player
        NeoForge.EVENT_BUS.post(PlayerEvent.PlayerLoggedInEvent(player))
        return player
    }

    fun logout() {
        // The event goes out while the player is still set; the !! throws if nobody is logged in.
        NeoForge.EVENT_BUS.post(PlayerEvent.PlayerLoggedOutEvent(minecraft.player!!))
        minecraft.player = null
        minecraft.level = null
    }

    // one game tick and one frame, as the game's loop runs them on the render thread
    fun tick() {
        // Work that other threads passed to Minecraft.execute runs first, so this tick sees it;
        // level!! throws when nobody is logged in.
        minecraft.runTasks()
        NeoForge.EVENT_BUS.post(LevelTickEvent.Post(minecraft.level!!))
        minecraft.window.clearCanvas()
        val guiGraphics = GuiGraphics(minecraft)
        minecraft.screen?.render(guiGraphics, 0, 0, 0f)
        NeoForge.EVENT_BUS.post(RenderGuiEvent.Post(guiGraphics))
    }

    fun play(millis: Long) {
        // Each pass takes 50 ms of sleep plus the tick itself, so 3000 ms gives at most about 60
        // ticks.
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            tick()
            Thread.sleep(50)
        }
    }

    // the game posts the block event with the state a block is becoming, then changes the level
    fun changeBlock(pos: BlockPos, state: BlockState, event: (LevelAccessor, BlockPos, BlockState) -> BlockEvent) {
        val level = minecraft.level!!
        NeoForge.EVENT_BUS.post(event(level, pos, state))
        level.setBlock(pos, state, 3)
    }

    fun runCommand(command: String, source: CommandSourceStack = CommandSourceStack()): Int = dispatcher.execute(command, source)
}

fun main(args: Array<String>) {
    val gameDir = File(args.getOrElse(0) { "run" }).absoluteFile
    // Arguments after the folder form the command: run evvovan_lite_map setZoomLevel byStep 3
    // means folder run and that four-word command.
    val command = args.drop(1).joinToString(" ").ifEmpty { "evvovan_lite_map setZoomLevel byStep 2" }
    ExampleHost.boot(gameDir)
    println("mod loaded: ${RealtimeMap.MODID}, config ${ExampleHost.container.configs.first().fileName}")
    val level = ExampleHost.buildWorld()
    ExampleHost.login(level, File(gameDir, "saves/example"))
    println("logged in; waiting for the save folder")
    ExampleHost.play(3000)
    println("save folder: ${RealtimeMap.SAVE_PATH}")
    // Stone goes at (2, 64, 2), on the grass; the EntityPlaceEvent constructor is the factory that
    // changeBlock calls.
    ExampleHost.changeBlock(BlockPos(2, 64, 2), Blocks.STONE.defaultBlockState(), BlockEvent::EntityPlaceEvent)
    val source = CommandSourceStack()
    ExampleHost.runCommand(command, source)
    println("/$command -> ${source.successes + source.failures}")
    ExampleHost.play(3000)
    val screenshot = File(gameDir, "screenshots/minimap.png")
    screenshot.parentFile.mkdirs()
    ImageIO.write(ExampleHost.minecraft.window.canvas, "png", screenshot)
    println("screenshot: $screenshot")
    // Logging out first lets the logout handlers run; System.exit then ends the process whatever
    // threads remain.
    ExampleHost.logout()
    println("logged out; tiles saved under ${RealtimeMap.SAVE_PATH}")
    System.exit(0)
}
