// Stand-in for the host's net.minecraft.world.level.LevelAccessor (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.world.level;

public interface LevelAccessor extends LevelReader {
}
