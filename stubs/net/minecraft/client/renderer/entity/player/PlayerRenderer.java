// Stand-in for the host's net.minecraft.client.renderer.entity.player.PlayerRenderer (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.player.Player;

public class PlayerRenderer extends EntityRenderer<Player> {
}
