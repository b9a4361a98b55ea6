// Stand-in for the host's net.minecraft.world.entity.Entity (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public abstract class Entity {
    private final Level level;
    private double x, y, z;

    protected Entity(Level level) { this.level = level; }
    public Level level() { return level; }
    public double getX() { return x; }
    public double getZ() { return z; }
    /**
     * Only stores the coordinates; Minecraft's setPos also moves the bounding box and cached block
     * and chunk positions.
     */
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public BlockPos blockPosition() { return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }
}
