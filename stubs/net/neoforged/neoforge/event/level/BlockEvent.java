// Stand-in for the host's net.neoforged.neoforge.event.level.BlockEvent (NeoForge): only what evvovan_lite_map calls.
package net.neoforged.neoforge.event.level;

import java.util.EnumSet;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;

/**
 * Every subclass here carries only level, position and state; the players, entities, new states
 * and other fields that NeoForge's events expose are absent.
 */
public class BlockEvent extends Event {
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState state;

    public BlockEvent(LevelAccessor level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos;
        this.state = state;
    }

    public LevelAccessor getLevel() { return level; }
    public BlockPos getPos() { return pos; }
    public BlockState getState() { return state; }

    public static class FluidPlaceBlockEvent extends BlockEvent {
        public FluidPlaceBlockEvent(LevelAccessor level, BlockPos pos, BlockState state) { super(level, pos, state); }
    }

    public static class BreakEvent extends BlockEvent {
        public BreakEvent(LevelAccessor level, BlockPos pos, BlockState state) { super(level, pos, state); }
    }

    public static class BlockToolModificationEvent extends BlockEvent {
        public BlockToolModificationEvent(LevelAccessor level, BlockPos pos, BlockState state) { super(level, pos, state); }
    }

    public static class EntityPlaceEvent extends BlockEvent {
        public EntityPlaceEvent(LevelAccessor level, BlockPos pos, BlockState state) { super(level, pos, state); }
    }

    public static class EntityMultiPlaceEvent extends EntityPlaceEvent {
        public EntityMultiPlaceEvent(LevelAccessor level, BlockPos pos, BlockState state) { super(level, pos, state); }
    }

    public static class FarmlandTrampleEvent extends BlockEvent {
        public FarmlandTrampleEvent(LevelAccessor level, BlockPos pos, BlockState state) { super(level, pos, state); }
    }

    public static class NeighborNotifyEvent extends BlockEvent {
        private final EnumSet<Direction> notifiedSides;

        public NeighborNotifyEvent(LevelAccessor level, BlockPos pos, BlockState state, EnumSet<Direction> notifiedSides) {
            super(level, pos, state);
            this.notifiedSides = notifiedSides;
        }

        public EnumSet<Direction> getNotifiedSides() { return notifiedSides; }
    }
}
