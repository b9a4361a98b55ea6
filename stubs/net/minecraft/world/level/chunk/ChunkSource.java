// Stand-in for the host's net.minecraft.world.level.chunk.ChunkSource (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.world.level.chunk;

public abstract class ChunkSource {
    public abstract LevelChunk getChunk(int x, int z, boolean load);
}
