// Stand-in for the host's net.minecraft.world.level.material.LavaFluid (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.world.level.material;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;

public class LavaFluid extends FlowingFluid {
    public LavaFluid(boolean source) { super(source); }
    @Override public Fluid getSource() { return Fluids.LAVA; }
    @Override public Fluid getFlowing() { return Fluids.FLOWING_LAVA; }

    // 10 in an ultra-warm dimension (the nether), 30 elsewhere.
    @Override public int getTickDelay(LevelReader level) {
        // Tests the dimension name, unlike Minecraft, which reads ultraWarm.
        return level instanceof Level l && l.dimension().location().getPath().equals("the_nether") ? 10 : 30;
    }
}
