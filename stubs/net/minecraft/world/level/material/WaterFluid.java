// Stand-in for the host's net.minecraft.world.level.material.WaterFluid (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.world.level.material;

import net.minecraft.world.level.LevelReader;

public class WaterFluid extends FlowingFluid {
    public WaterFluid(boolean source) { super(source); }
    @Override public Fluid getSource() { return Fluids.WATER; }
    @Override public Fluid getFlowing() { return Fluids.FLOWING_WATER; }
    @Override public int getTickDelay(LevelReader level) { return 5; }
}
