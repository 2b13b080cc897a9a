package com.tortavik.bsp_region_guard.region;

import com.tortavik.bsp_region_guard.api.Cuboid;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;

/**
 * Finds the regions containing a point. Regions are listed in a grid of 64-block columns;
 * regions spanning too many columns are kept in a separate list tested on every lookup.
 */
final class RegionIndex {
    /** Columns are 64 blocks wide, one grid cell per 4x4 chunks. */
    static final int CELL_SHIFT = 6;
    /** A bounds spanning more cells than this is treated as large and kept out of the grid. */
    static final int LARGE_CELLS = 64 * 64;

    private final Long2ObjectOpenHashMap<List<Region>> cells = new Long2ObjectOpenHashMap<>();
    /** Bounds spanning more than {@link #LARGE_CELLS} cells, tested on every lookup. */
    private final List<Region> large = new ArrayList<>();
    private final Map<Region, Cuboid> listedAs = new IdentityHashMap<>();

    void add(Region region) {
        Cuboid b = region.bounds();
        if (b == null || !region.hasCorners()) return; // global and unmarked regions are not indexed
        listedAs.put(region, b);
        int cx0 = b.minX() >> CELL_SHIFT, cx1 = b.maxX() >> CELL_SHIFT;
        int cz0 = b.minZ() >> CELL_SHIFT, cz1 = b.maxZ() >> CELL_SHIFT;
        long cellCount = (long) (cx1 - cx0 + 1) * (cz1 - cz0 + 1);
        if (cellCount > LARGE_CELLS) {
            large.add(region);
            return;
        }
        for (int cx = cx0; cx <= cx1; cx++) {
            for (int cz = cz0; cz <= cz1; cz++) {
                cells.computeIfAbsent(ChunkPos.m_45589_(cx, cz), k -> new ArrayList<>(2)).add(region);
            }
        }
    }

    void remove(Region region) {
        large.remove(region);
        Cuboid b = listedAs.remove(region);
        if (b == null) return;
        int cx0 = b.minX() >> CELL_SHIFT, cx1 = b.maxX() >> CELL_SHIFT;
        int cz0 = b.minZ() >> CELL_SHIFT, cz1 = b.maxZ() >> CELL_SHIFT;
        for (int cx = cx0; cx <= cx1; cx++) {
            for (int cz = cz0; cz <= cz1; cz++) {
                long key = ChunkPos.m_45589_(cx, cz);
                List<Region> list = cells.get(key);
                if (list != null && list.remove(region) && list.isEmpty()) cells.remove(key);
            }
        }
    }

    void clear() {
        cells.clear();
        large.clear();
        listedAs.clear();
    }

    /** Whether no region is indexed for this column, so a caller may skip the lookup entirely. */
    boolean isEmptyAt(int x, int z) {
        return large.isEmpty() && !cells.containsKey(ChunkPos.m_45589_(x >> CELL_SHIFT, z >> CELL_SHIFT));
    }

    /** Regions whose bounds contain the point. */
    List<Region> at(int x, int y, int z) {
        List<Region> out = null;
        List<Region> cell = cells.get(ChunkPos.m_45589_(x >> CELL_SHIFT, z >> CELL_SHIFT));
        if (cell != null) {
            for (Region r : cell) {
                if (r.contains(x, y, z)) (out == null ? (out = new ArrayList<>(4)) : out).add(r);
            }
        }
        for (Region r : large) {
            if (r.contains(x, y, z)) (out == null ? (out = new ArrayList<>(4)) : out).add(r);
        }
        return out == null ? List.of() : out;
    }

    /** Every region whose bounds intersect the box, for overlap checks. */
    List<Region> intersecting(Cuboid box) {
        List<Region> out = new ArrayList<>();
        int cx0 = box.minX() >> CELL_SHIFT, cx1 = box.maxX() >> CELL_SHIFT;
        int cz0 = box.minZ() >> CELL_SHIFT, cz1 = box.maxZ() >> CELL_SHIFT;
        for (int cx = cx0; cx <= cx1; cx++) {
            for (int cz = cz0; cz <= cz1; cz++) {
                List<Region> cell = cells.get(ChunkPos.m_45589_(cx, cz));
                if (cell == null) continue;
                for (Region r : cell) {
                    if (!out.contains(r) && r.bounds() != null && r.bounds().intersects(box)) out.add(r);
                }
            }
        }
        for (Region r : large) {
            if (r.bounds() != null && r.bounds().intersects(box)) out.add(r);
        }
        return out;
    }
}
