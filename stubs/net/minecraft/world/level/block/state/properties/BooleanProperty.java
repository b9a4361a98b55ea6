// Stand-in for the host's net.minecraft.world.level.block.state.properties.BooleanProperty (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public class BooleanProperty extends Property<Boolean> {
    private BooleanProperty(String name) { super(name, List.of(false, true)); }
    public static BooleanProperty create(String name) { return new BooleanProperty(name); }
}
