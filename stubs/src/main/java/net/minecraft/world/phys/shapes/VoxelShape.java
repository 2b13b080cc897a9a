// Stand-in for Minecraft's VoxelShape: a block's collision shape, here a box over the whole cell up to a height.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;

public class VoxelShape {
    private final double top;

    /** top: 0 for no shape, 1 for a full cube. */
    public VoxelShape(double top) { this.top = top; }

    public boolean m_83281_() { return top <= 0; }

    /** max: the far side of the shape along an axis. */
    public double m_83297_(Direction.Axis axis) { return m_83281_() ? 0 : axis == Direction.Axis.Y ? top : 1; }
}
