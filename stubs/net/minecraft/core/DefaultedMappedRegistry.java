// Stand-in for the host's net.minecraft.core.DefaultedMappedRegistry (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

public class DefaultedMappedRegistry<T> implements DefaultedRegistry<T> {
    private final ResourceLocation defaultKey;
    private final Supplier<T> bootstrap;
    private final Map<T, ResourceLocation> keys = new ConcurrentHashMap<>();
    private final List<T> values = new CopyOnWriteArrayList<>();

    public DefaultedMappedRegistry(String defaultKey, Supplier<T> bootstrap) {
        this.defaultKey = ResourceLocation.withDefaultNamespace(defaultKey);
        this.bootstrap = bootstrap;
    }

    void register(ResourceLocation key, T value) {
        // A value that is already registered keeps its first key silently, whereas Minecraft's
        // registry throws on a duplicate key or value.
        if (keys.putIfAbsent(value, key) == null) values.add(value);
    }

    @Override public ResourceLocation getKey(T value) { bootstrap.get(); return keys.getOrDefault(value, defaultKey); }
    @Override public Iterator<T> iterator() { bootstrap.get(); return values.iterator(); }
}
