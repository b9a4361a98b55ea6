// Stand-in for the host's net.minecraft.client.resources.PlayerSkin (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

public record PlayerSkin(ResourceLocation texture) {
}
