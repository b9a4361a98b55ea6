// Stand-in for the host's net.minecraft.world.level.material.FluidState (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.world.level.material;

import java.util.Objects;

/**
 * States here are fresh objects compared by value; Minecraft shares one instance per combination.
 */
public final class FluidState {
    private final Fluid type;
    private final int amount;
    private final boolean falling;

    public FluidState(Fluid type, int amount, boolean falling) { this.type = type; this.amount = amount; this.falling = falling; }
    public Fluid getType() { return type; }
    public boolean isSource() { return type.isSource(this); }
    public boolean isEmpty() { return type.isEmpty(); }
    public int getAmount() { return amount; }
    public float getOwnHeight() { return amount / 9.0F; }
    @Override public boolean equals(Object o) { return o instanceof FluidState f && f.type == type && f.amount == amount && f.falling == falling; }
    @Override public int hashCode() { return Objects.hash(type, amount, falling); }
}
