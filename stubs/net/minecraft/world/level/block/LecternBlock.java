// Stand-in for the host's net.minecraft.world.level.block.LecternBlock (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.Property;

public class LecternBlock extends Block {
    public LecternBlock(String path, int mapColor, boolean solid, Property<?>... properties) { super(path, mapColor, -1, solid, properties); }
}
