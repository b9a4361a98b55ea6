// Stand-in for the host's net.neoforged.neoforge.event.level.ChunkDataEvent (NeoForge): only what evvovan_lite_map calls.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.chunk.ChunkAccess;

public abstract class ChunkDataEvent extends ChunkEvent {
    public static class Load extends ChunkDataEvent {
        public Load(ChunkAccess chunk) {}
    }
}
