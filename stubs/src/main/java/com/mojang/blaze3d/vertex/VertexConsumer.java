// Stand-in for Minecraft's VertexConsumer: takes vertices (position, colour, normal); by default discards them.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public interface VertexConsumer {
    default VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) { return this; }

    default VertexConsumer m_85950_(float r, float g, float b, float a) { return this; }

    default VertexConsumer m_252939_(Matrix3f normalMatrix, float x, float y, float z) { return this; }

    // endVertex
    default void m_5752_() { }
}
