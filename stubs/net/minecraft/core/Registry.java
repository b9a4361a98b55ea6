// Stand-in for the host's net.minecraft.core.Registry (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    ResourceLocation getKey(T value);

    static <V, T extends V> T register(Registry<V> registry, String name, T value) {
        ((DefaultedMappedRegistry<V>) registry).register(ResourceLocation.withDefaultNamespace(name), value);
        return value;
    }
}
