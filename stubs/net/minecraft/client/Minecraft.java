// Stand-in for the host's net.minecraft.client.Minecraft (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.MainTarget;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;

public class Minecraft implements Executor {
    public static final boolean ON_OSX = System.getProperty("os.name", "").toLowerCase().contains("mac");
    private static Minecraft instance;

    public final File gameDirectory;
    public Options options = new Options();
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public Font font = new Font();
    public String fpsString = "0 fps";

    private final Thread renderThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Window window;
    private final TextureManager textureManager;
    private final BlockColors blockColors;
    private final ModelManager modelManager;
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher;
    private final BlockRenderDispatcher blockRenderer;
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final RenderBuffers renderBuffers;
    private final RenderTarget mainRenderTarget;

    /**
     * The window is fixed at 1280 by 720 with GUI scale 2, unlike the game, which takes its size
     * from launch settings and options.
     */
    public Minecraft(File gameDirectory) { this(gameDirectory, new Window(1280, 720, 2)); }

    public Minecraft(File gameDirectory, Window window) {
        instance = this;
        this.gameDirectory = gameDirectory;
        this.window = window;
        textureManager = new TextureManager();
        blockColors = new BlockColors();
        modelManager = new ModelManager();
        blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
        blockRenderer = new BlockRenderDispatcher();
        entityRenderDispatcher = new EntityRenderDispatcher();
        renderBuffers = new RenderBuffers();
        mainRenderTarget = new MainTarget(window.getWidth(), window.getHeight());
    }

    public static Minecraft getInstance() { return instance; }

    public Window getWindow() { return window; }
    public TextureManager getTextureManager() { return textureManager; }
    public BlockColors getBlockColors() { return blockColors; }
    public ModelManager getModelManager() { return modelManager; }
    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() { return blockEntityRenderDispatcher; }
    public BlockRenderDispatcher getBlockRenderer() { return blockRenderer; }
    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
    public RenderBuffers renderBuffers() { return renderBuffers; }
    public RenderTarget getMainRenderTarget() { return mainRenderTarget; }

    /**
     * A null screen stays null and added is never called, whereas Minecraft's opens the title
     * screen when no level is loaded and calls added before init.
     */
    public void setScreen(Screen screen) {
        if (this.screen != null && this.screen != screen) this.screen.removed();
        this.screen = screen;
        if (screen != null) screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == renderThread) task.run();
        else tasks.add(task);
    }

    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }
}
