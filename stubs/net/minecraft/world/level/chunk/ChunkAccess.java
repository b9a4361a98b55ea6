// Stand-in for the host's net.minecraft.world.level.chunk.ChunkAccess (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

public abstract class ChunkAccess implements BlockGetter {
    protected final Level level;
    private final ChunkPos pos;

    protected ChunkAccess(Level level, ChunkPos pos) { this.level = level; this.pos = pos; }
    public ChunkPos getPos() { return pos; }
    public int getMinBuildHeight() { return level.getMinBuildHeight(); }
    public int getMaxBuildHeight() { return level.getMaxBuildHeight(); }
    public abstract int getHeight(Heightmap.Types type, int x, int z);
}
