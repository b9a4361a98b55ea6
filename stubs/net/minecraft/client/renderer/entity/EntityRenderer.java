// Stand-in for the host's net.minecraft.client.renderer.entity.EntityRenderer (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

public class EntityRenderer<T extends Entity> {
}
