// Stand-in for the host's net.minecraft.world.level.block.Block (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * Any block here with a waterlogged property reports water, while Minecraft's base Block reports
 * no fluid and leaves that to waterloggable subclasses.
 */
public class Block {
    private final String path;
    private final int mapColor, tint;
    private final boolean solid;
    private final Set<TagKey<Block>> tags;
    private final BlockState defaultState;

    public Block(String path, int mapColor, int tint, boolean solid, Property<?>... properties) { this(path, mapColor, tint, solid, Set.of(), properties); }

    // Registers itself as minecraft:<path>; each property starts at its first possible value.
    public Block(String path, int mapColor, int tint, boolean solid, Set<TagKey<Block>> tags, Property<?>... properties) {
        this.path = path;
        this.mapColor = mapColor;
        this.tint = tint;
        this.solid = solid;
        this.tags = tags;
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> p : properties) values.put(p, p.getPossibleValues().get(0));
        defaultState = new BlockState(this, values);
        Registry.register(BuiltInRegistries.BLOCK, path, this);
    }

    public int getMapColor() { return mapColor; }
    public int getTint() { return tint; }
    public boolean isSolid() { return solid; }
    public boolean is(TagKey<Block> tag) { return tags.contains(tag); }
    public BlockState defaultBlockState() { return defaultState; }
    /**
     * Minecraft gives a translatable name; this gives a literal of the key text, which never
     * resolves to a display name.
     */
    public MutableComponent getName() { return Component.literal("block.minecraft." + path); }
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return null; }

    public FluidState getFluidState(BlockState state) {
        return state.hasProperty(BlockStateProperties.WATERLOGGED) && state.getValue(BlockStateProperties.WATERLOGGED)
                ? Fluids.WATER.getSource(false) : Fluids.EMPTY.defaultFluidState();
    }

    @Override public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }
}
