// Stand-in for the host's net.minecraft.client.multiplayer.ClientLevel (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.client.multiplayer;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientLevel extends Level {
    private final Map<ChunkPos, LevelChunk> chunks = new ConcurrentHashMap<>();
    private final Set<ChunkPos> loaded = ConcurrentHashMap.newKeySet();
    private final ChunkSource chunkSource = new ChunkSource() {
        // Gives null for an unloaded chunk even when load is true, while the real client chunk
        // cache returns its empty chunk in that case.
        @Override public LevelChunk getChunk(int x, int z, boolean load) {
            ChunkPos pos = new ChunkPos(x, z);
            return loaded.contains(pos) ? chunks.get(pos) : null;
        }
    };

    public ClientLevel(ResourceKey<Level> dimension) { super(dimension); }
    @Override public ChunkSource getChunkSource() { return chunkSource; }
    private LevelChunk data(int x, int z) { return chunks.computeIfAbsent(new ChunkPos(x, z), p -> new LevelChunk(this, p)); }
    public void loadChunk(int x, int z) { data(x, z); loaded.add(new ChunkPos(x, z)); }
    public void unloadChunk(int x, int z) { loaded.remove(new ChunkPos(x, z)); }

    // Writes into the chunk's data whether or not it is loaded; true when the state changed.
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return !isOutsideBuildHeight(pos.getY()) && data(pos.getX() >> 4, pos.getZ() >> 4).setBlockState(pos, state) != null;
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        data(pos.getX() >> 4, pos.getZ() >> 4).setBlockEntity(blockEntity);
    }
}
