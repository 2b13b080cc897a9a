package com.tortavik.bsp_region_guard.api;

import java.util.Locale;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * A square world border for one dimension, described by its centre and side
 * length.
 *
 * <p>Coordinates are in blocks, in the border's own dimension.
 *
 * @param centerX  border centre X
 * @param centerZ  border centre Z
 * @param size     side length in blocks
 */
public record Border(double centerX, double centerZ, int size) {

    /** Half the side length: the radius to each edge. */
    public double half() {
        return size / 2.0;
    }

    public double minX() {
        return centerX - half();
    }

    public double maxX() {
        return centerX + half();
    }

    public double minZ() {
        return centerZ - half();
    }

    public double maxZ() {
        return centerZ + half();
    }

    /**
     * Signed distance to the nearest edge in blocks: positive is inside,
     * negative past the edge by that much.
     */
    public double toEdge(double x, double z) {
        double nearest = Math.max(Math.abs(x - centerX), Math.abs(z - centerZ));
        return half() - nearest;
    }

    /** Whether {@code (x, z)} is inside the border or on its edge. */
    public boolean contains(double x, double z) {
        return toEdge(x, z) >= 0;
    }

    /**
     * The given position with X and Z clamped to stay at least
     * {@code margin} blocks inside the border; Y is kept as is. The margin is
     * capped at half the side length.
     */
    public Vec3 clampInside(Vec3 p, double margin) {
        double m = Math.min(margin, half());
        return new Vec3(
                Mth.m_14008_(p.f_82479_, minX() + m, maxX() - m),
                p.f_82480_,
                Mth.m_14008_(p.f_82481_, minZ() + m, maxZ() - m));
    }

    @Override
    public String toString() {
        return size + " x " + size + " blocks around " + fmt(centerX) + ", " + fmt(centerZ)
                + " (x " + fmt(minX()) + " to " + fmt(maxX())
                + ", z " + fmt(minZ()) + " to " + fmt(maxZ()) + ")";
    }

    /** Whole numbers without a suffix, everything else to one decimal. */
    private static String fmt(double v) {
        return v == Math.rint(v) ? Long.toString((long) v) : String.format(Locale.ROOT, "%.1f", v);
    }
}
