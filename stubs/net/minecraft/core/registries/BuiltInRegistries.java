// Stand-in for the host's net.minecraft.core.registries.BuiltInRegistries (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    public static final DefaultedRegistry<Block> BLOCK = new DefaultedMappedRegistry<>("air", () -> Blocks.AIR);
}
