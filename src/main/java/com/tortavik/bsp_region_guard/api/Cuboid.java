package com.tortavik.bsp_region_guard.api;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;

/**
 * An inclusive box of block coordinates, compared by value.
 *
 * <p>The constructor orders each axis itself, so {@code minX() <= maxX()} always holds whatever
 * order the corners come in (typed corners, two wand clicks, a packet).
 */
public record Cuboid(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {

    public Cuboid {
        int x = Math.min(minX, maxX), y = Math.min(minY, maxY), z = Math.min(minZ, maxZ);
        maxX = Math.max(minX, maxX);
        maxY = Math.max(minY, maxY);
        maxZ = Math.max(minZ, maxZ);
        minX = x;
        minY = y;
        minZ = z;
    }

    /** The box between two corners, in any order. */
    public static Cuboid of(BlockPos a, BlockPos b) {
        return new Cuboid(a.m_123341_(), a.m_123342_(), a.m_123343_(), b.m_123341_(), b.m_123342_(), b.m_123343_());
    }

    public BlockPos min() {
        return new BlockPos(minX, minY, minZ);
    }

    public BlockPos max() {
        return new BlockPos(maxX, maxY, maxZ);
    }

    public int sizeX() {
        return maxX - minX + 1;
    }

    public int sizeY() {
        return maxY - minY + 1;
    }

    public int sizeZ() {
        return maxZ - minZ + 1;
    }

    /** The ground area in blocks: a 10 x 12 footprint is 120, whatever the height. */
    public long area() {
        return (long) sizeX() * sizeZ();
    }

    public long volume() {
        return area() * sizeY();
    }

    public boolean contains(int x, int y, int z) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }

    public boolean contains(BlockPos pos) {
        return contains(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    /** An entity position is inside when the block it stands in is. */
    public boolean contains(double x, double y, double z) {
        return contains(Mth.m_14107_(x), Mth.m_14107_(y), Mth.m_14107_(z));
    }

    /** Whether the two boxes share at least one block. */
    public boolean intersects(Cuboid o) {
        return minX <= o.maxX && maxX >= o.minX && minY <= o.maxY && maxY >= o.minY
            && minZ <= o.maxZ && maxZ >= o.minZ;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("minX", minX);
        tag.m_128405_("minY", minY);
        tag.m_128405_("minZ", minZ);
        tag.m_128405_("maxX", maxX);
        tag.m_128405_("maxY", maxY);
        tag.m_128405_("maxZ", maxZ);
        return tag;
    }

    public static Cuboid load(CompoundTag tag) {
        return new Cuboid(tag.m_128451_("minX"), tag.m_128451_("minY"), tag.m_128451_("minZ"),
            tag.m_128451_("maxX"), tag.m_128451_("maxY"), tag.m_128451_("maxZ"));
    }

    @Override
    public String toString() {
        return "(" + minX + ", " + minY + ", " + minZ + ") to (" + maxX + ", " + maxY + ", " + maxZ + ")";
    }
}
