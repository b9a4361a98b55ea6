// Stand-in for the host's net.minecraft.world.level.block.state.BlockState (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;

/**
 * States are built on demand and compared by value, where Minecraft precomputes one shared
 * instance per property combination so setValue returns an existing state.
 */
public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) { this.block = block; this.values = values; }
    public Block getBlock() { return block; }
    public boolean isAir() { return block == Blocks.AIR; }
    public boolean is(TagKey<Block> tag) { return block.is(tag); }
    /**
     * Level and position are ignored; only the block's solid flag decides.
     */
    public boolean isSolidRender(BlockGetter level, BlockPos pos) { return block.isSolid(); }
    public FluidState getFluidState() { return block.getFluidState(this); }
    public boolean hasProperty(Property<?> property) { return values.containsKey(property); }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        if (!hasProperty(property)) throw new IllegalArgumentException(property.getName() + " is not a property of " + block);
        return (T) values.get(property);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (getValue(property).equals(value)) return this;
        if (!property.getPossibleValues().contains(value)) throw new IllegalArgumentException(value + " is not a value of " + property.getName());
        Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(values);
        copy.put(property, value);
        return new BlockState(block, copy);
    }

    @Override public boolean equals(Object o) { return o instanceof BlockState s && s.block == block && s.values.equals(values); }
    @Override public int hashCode() { return 31 * block.hashCode() + values.hashCode(); }

    @Override public String toString() {
        return block + (values.isEmpty() ? "" : values.entrySet().stream().map(e -> e.getKey().getName() + "=" + e.getValue()).collect(Collectors.joining(",", "[", "]")));
    }
}
