// Stand-in for Minecraft's Rotation: quarter turns about the vertical axis.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.core.Direction;

public enum Rotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;

    private static final List<Direction> AROUND = List.of(Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST);

    /** A horizontal direction turned clockwise by this many quarters; up and down stay. */
    public Direction rotate(Direction d) {
        int i = AROUND.indexOf(d);
        return i < 0 ? d : AROUND.get((i + ordinal()) % 4);
    }
}
