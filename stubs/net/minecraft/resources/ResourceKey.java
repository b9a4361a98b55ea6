// Stand-in for the host's net.minecraft.resources.ResourceKey (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.resources;

public record ResourceKey<T>(ResourceLocation registry, ResourceLocation location) {
}
