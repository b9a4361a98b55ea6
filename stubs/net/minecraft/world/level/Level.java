// Stand-in for the host's net.minecraft.world.level.Level (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = new ResourceKey<>(ResourceLocation.withDefaultNamespace("dimension"), ResourceLocation.withDefaultNamespace("overworld"));
    private final ResourceKey<Level> dimension;

    protected Level(ResourceKey<Level> dimension) { this.dimension = dimension; }
    public ResourceKey<Level> dimension() { return dimension; }
    public abstract ChunkSource getChunkSource();
    /**
     * These bounds are fixed for every dimension here, whereas Minecraft takes them from the
     * dimension type.
     */
    public int getMinBuildHeight() { return -64; }
    public int getMaxBuildHeight() { return 320; }
    public boolean isOutsideBuildHeight(int y) { return y < getMinBuildHeight() || y >= getMaxBuildHeight(); }
    public boolean isLoaded(BlockPos pos) { return !isOutsideBuildHeight(pos.getY()) && getChunkSource().getChunk(pos.getX() >> 4, pos.getZ() >> 4, false) != null; }

    @Override public LevelChunk getChunk(int x, int z) {
        LevelChunk chunk = getChunkSource().getChunk(x, z, false);
        return chunk != null ? chunk : new LevelChunk(this, new ChunkPos(x, z));
    }

    /**
     * This gives plain air outside the build height, whereas Minecraft gives void air there.
     */
    @Override public BlockState getBlockState(BlockPos pos) { return isLoaded(pos) ? getChunk(pos).getBlockState(pos) : Blocks.AIR.defaultBlockState(); }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { return isLoaded(pos) ? getChunk(pos).getBlockEntity(pos) : null; }
}
