// Stand-in for the host's net.neoforged.bus.api.IEventBus (NeoForge): only what evvovan_lite_map calls.
package net.neoforged.bus.api;

import java.util.function.Consumer;

public interface IEventBus {
    <T extends Event> void addListener(Consumer<T> listener);

    void register(Object target);

    <T extends Event> T post(T event);
}
