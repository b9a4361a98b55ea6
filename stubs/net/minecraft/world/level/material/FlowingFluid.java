// Stand-in for the host's net.minecraft.world.level.material.FlowingFluid (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.world.level.material;

public abstract class FlowingFluid extends Fluid {
    private final boolean source;

    protected FlowingFluid(boolean source) { this.source = source; }
    public abstract Fluid getSource();
    public abstract Fluid getFlowing();
    public FluidState getSource(boolean falling) { return new FluidState(getSource(), 8, falling); }
    public FluidState getFlowing(int amount, boolean falling) { return new FluidState(getFlowing(), amount, falling); }
    @Override public boolean isSame(Fluid fluid) { return fluid == getSource() || fluid == getFlowing(); }
    @Override public boolean isSource(FluidState state) { return source; }
}
