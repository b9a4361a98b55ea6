// Stand-in for the host's net.minecraft.core.DefaultedRegistry (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.core;

public interface DefaultedRegistry<T> extends Registry<T> {
}
