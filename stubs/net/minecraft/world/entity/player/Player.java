// Stand-in for the host's net.minecraft.world.entity.player.Player (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.world.entity.player;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public abstract class Player extends Entity {
    private final MinecraftServer server;

    protected Player(Level level, MinecraftServer server) { super(level); this.server = server; }
    public MinecraftServer getServer() { return server; }
}
