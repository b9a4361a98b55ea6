// Stand-in for the host's net.minecraft.world.level.material.Fluids (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.world.level.material;

import net.minecraft.world.level.LevelReader;

public final class Fluids {
    public static final Fluid EMPTY = new Fluid() {
        @Override public int getTickDelay(LevelReader level) { return 0; }
        @Override public boolean isEmpty() { return true; }
    };
    public static final FlowingFluid FLOWING_WATER = new WaterFluid(false);
    public static final FlowingFluid WATER = new WaterFluid(true);
    public static final FlowingFluid FLOWING_LAVA = new LavaFluid(false);
    public static final FlowingFluid LAVA = new LavaFluid(true);
}
