// Stand-in for the host's net.minecraft.client.player.LocalPlayer (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public final ClientLevel clientLevel;
    public float yHeadRot;

    public LocalPlayer(ClientLevel level, MinecraftServer server) { super(level, server); clientLevel = level; }
    /**
     * Always the wide Steve texture, not the player's own skin as in Minecraft.
     */
    public PlayerSkin getSkin() { return new PlayerSkin(ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png")); }
}
