// Stand-in for Minecraft's LevelRenderer: the box-drawing helpers, which draw nothing here.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.world.phys.AABB;

public class LevelRenderer {
    // filled box from (x1,y1,z1) to (x2,y2,z2)
    public static void m_269208_(PoseStack pose, VertexConsumer consumer, double x1, double y1, double z1,
            double x2, double y2, double z2, float r, float g, float b, float a) { }

    // box outline
    public static void m_109646_(PoseStack pose, VertexConsumer consumer, AABB box, float r, float g, float b, float a) { }
}
