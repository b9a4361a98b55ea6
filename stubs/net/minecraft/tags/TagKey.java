// Stand-in for the host's net.minecraft.tags.TagKey (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceLocation location) {
}
