// Stand-in for the host's net.neoforged.bus.api.Event (NeoForge): only what evvovan_lite_map calls.
package net.neoforged.bus.api;

public abstract class Event {
}
