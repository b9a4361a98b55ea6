// Stand-in for the host's net.minecraft.world.level.block.CampfireBlock (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.Property;

public class CampfireBlock extends Block {
    public CampfireBlock(String path, int mapColor, boolean solid, Property<?>... properties) { super(path, mapColor, -1, solid, properties); }
}
