// Stand-in for the host's net.minecraft.world.level.chunk.LevelChunk (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelChunk extends ChunkAccess {
    private final Map<BlockPos, BlockState> blocks = new ConcurrentHashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new ConcurrentHashMap<>();
    private final int[] firstFree = new int[256];

    public LevelChunk(Level level, ChunkPos pos) { super(level, pos); Arrays.fill(firstFree, getMinBuildHeight()); }

    private static BlockPos local(int x, int y, int z) { return new BlockPos(x & 15, y, z & 15); }

    @Override public BlockState getBlockState(BlockPos pos) { return blocks.getOrDefault(local(pos.getX(), pos.getY(), pos.getZ()), Blocks.AIR.defaultBlockState()); }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }
    public void setBlockEntity(BlockEntity blockEntity) { blockEntities.put(blockEntity.getBlockPos(), blockEntity); }

    // Returns the previous state, or null when nothing changed (as the host does).
    public synchronized BlockState setBlockState(BlockPos pos, BlockState state) {
        // Takes no moving flag and runs no block place or remove callbacks, unlike Minecraft's
        // setBlockState.
        BlockState old = getBlockState(pos);
        if (old.equals(state)) return null;
        BlockPos key = local(pos.getX(), pos.getY(), pos.getZ());
        if (state.isAir()) blocks.remove(key); else blocks.put(key, state);
        int i = key.getX() | key.getZ() << 4, y = pos.getY();
        if (!state.isAir()) firstFree[i] = Math.max(firstFree[i], y + 1);
        else if (y == firstFree[i] - 1) {
            while (y > getMinBuildHeight() && getBlockState(local(key.getX(), y - 1, key.getZ())).isAir()) y--;
            firstFree[i] = y;
        }
        if (old.getBlock() != state.getBlock()) {
            blockEntities.remove(pos);
            BlockEntity created = state.getBlock().newBlockEntity(pos, state);
            if (created != null) setBlockEntity(created);
        }
        return old;
    }

    // Like the host's ChunkAccess.getHeight: the y of the highest block (first free y - 1).
    @Override public synchronized int getHeight(Heightmap.Types type, int x, int z) { return firstFree[(x & 15) | (z & 15) << 4] - 1; }
}
