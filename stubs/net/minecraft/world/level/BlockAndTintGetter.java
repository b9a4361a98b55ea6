// Stand-in for the host's net.minecraft.world.level.BlockAndTintGetter (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.world.level;

public interface BlockAndTintGetter extends BlockGetter {
}
