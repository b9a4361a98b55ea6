// Stand-in for the host's net.neoforged.fml.event.lifecycle.FMLClientSetupEvent (NeoForge): only what evvovan_lite_map calls.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

public class FMLClientSetupEvent extends Event {
}
