// Stand-in for Minecraft's Axis: a rotation axis turning an angle into a quaternion.
package com.mojang.math;

import org.joml.Quaternionf;

@FunctionalInterface
public interface Axis {
    Axis f_252529_ = angle -> new Quaternionf().rotationX(angle); // +X
    Axis f_252436_ = angle -> new Quaternionf().rotationY(angle); // +Y

    // rotation in radians
    Quaternionf m_252961_(float radians);

    default Quaternionf m_252977_(float degrees) { return m_252961_((float) Math.toRadians(degrees)); }
}
