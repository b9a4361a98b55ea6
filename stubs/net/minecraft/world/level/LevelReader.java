// Stand-in for the host's net.minecraft.world.level.LevelReader (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.ChunkAccess;

public interface LevelReader extends BlockAndTintGetter {
    ChunkAccess getChunk(int x, int z);
    default ChunkAccess getChunk(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }
}
