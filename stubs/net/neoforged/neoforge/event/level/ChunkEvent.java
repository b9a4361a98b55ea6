// Stand-in for the host's net.neoforged.neoforge.event.level.ChunkEvent (NeoForge): only what evvovan_lite_map calls.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.neoforged.bus.api.Event;

public abstract class ChunkEvent extends Event {
    public static class Load extends ChunkEvent {
        public Load(ChunkAccess chunk) {}
    }
}
