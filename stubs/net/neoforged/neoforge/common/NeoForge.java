// Stand-in for the host's net.neoforged.neoforge.common.NeoForge (NeoForge): only what evvovan_lite_map calls.
package net.neoforged.neoforge.common;

import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {
    public static final IEventBus EVENT_BUS = new EventBus();

    private NeoForge() {}
}
