// Stand-in for the host's net.minecraft.world.level.levelgen.Heightmap (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    /**
     * Minecraft also has other types here.
     */
    public enum Types { WORLD_SURFACE }
}
