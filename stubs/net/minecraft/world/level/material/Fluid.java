// Stand-in for the host's net.minecraft.world.level.material.Fluid (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.world.level.material;

import net.minecraft.world.level.LevelReader;

public abstract class Fluid {
    public abstract int getTickDelay(LevelReader level);
    public boolean isSame(Fluid fluid) { return fluid == this; }
    public boolean isEmpty() { return false; }
    public boolean isSource(FluidState state) { return false; }
    public FluidState defaultFluidState() { return new FluidState(this, 0, false); }
}
