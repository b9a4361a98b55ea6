// Stand-in for the host's net.minecraft.world.level.block.state.properties.BlockStateProperties (Minecraft): only what evvovan_lite_map calls.
package net.minecraft.world.level.block.state.properties;

import static net.minecraft.core.Direction.*;

public final class BlockStateProperties {
    public static final DirectionProperty FACING = DirectionProperty.create("facing", NORTH, EAST, SOUTH, WEST, UP, DOWN);
    public static final DirectionProperty HORIZONTAL_FACING = DirectionProperty.create("facing", NORTH, EAST, SOUTH, WEST);
    public static final DirectionProperty FACING_HOPPER = DirectionProperty.create("facing", DOWN, NORTH, SOUTH, WEST, EAST);
    public static final IntegerProperty LEVEL = IntegerProperty.create("level", 0, 15);
    public static final BooleanProperty WATERLOGGED = BooleanProperty.create("waterlogged");
}
