// Stand-in for the host's net.minecraft.world.level.block.state.properties.IntegerProperty (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.stream.IntStream;

public class IntegerProperty extends Property<Integer> {
    private IntegerProperty(String name, List<Integer> values) { super(name, values); }
    /**
     * No checks here; Minecraft throws when min is negative or max is not above min.
     */
    public static IntegerProperty create(String name, int min, int max) { return new IntegerProperty(name, IntStream.rangeClosed(min, max).boxed().toList()); }
}
