// Stand-in for Minecraft's Frustum: what the camera can see; here every box within the view range of the camera.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Frustum {
    private final Vec3 eye;
    private final double range;

    public Frustum(Vec3 eye, double range) {
        this.eye = eye;
        this.range = range;
    }

    // isVisible: the box's nearest point lies within range of the eye
    public boolean m_113029_(AABB box) {
        double dx = Math.max(Math.max(box.f_82288_ - eye.f_82479_, 0), eye.f_82479_ - box.f_82291_);
        double dy = Math.max(Math.max(box.f_82289_ - eye.f_82480_, 0), eye.f_82480_ - box.f_82292_);
        double dz = Math.max(Math.max(box.f_82290_ - eye.f_82481_, 0), eye.f_82481_ - box.f_82293_);
        return dx * dx + dy * dy + dz * dz <= range * range;
    }
}
