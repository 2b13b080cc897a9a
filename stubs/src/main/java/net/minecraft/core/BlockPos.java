// Stand-in for Minecraft's BlockPos: an immutable block position (MutableBlockPos is the reusable one).
package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i {
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);

    public BlockPos(int x, int y, int z) { super(x, y, z); }

    /** containing: the block holding the point. */
    public static BlockPos m_274561_(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }
    public static BlockPos m_274446_(Vec3 v) { return m_274561_(v.f_82479_, v.f_82480_, v.f_82481_); }
    public static BlockPos containing(double x, double y, double z) { return m_274561_(x, y, z); }
    public static BlockPos containing(Vec3 v) { return m_274446_(v); }

    /** betweenClosed: every position of the box, bounds included. */
    public static Iterable<BlockPos> m_121976_(int x1, int y1, int z1, int x2, int y2, int z2) {
        // Each position is its own immutable BlockPos, all built up front into a list; Minecraft's
        // betweenClosed hands out one reused MutableBlockPos lazily, so callers there must call
        // immutable() to keep a position.
        List<BlockPos> out = new ArrayList<>();
        for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++)
            for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++)
                for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++) out.add(new BlockPos(x, y, z));
        return out;
    }

    /**
     * This always gives a new BlockPos, even for a zero offset, where Minecraft's offset returns
     * this.
     */
    public BlockPos m_7918_(int dx, int dy, int dz) { return new BlockPos(x + dx, y + dy, z + dz); }
    public BlockPos m_7494_() { return m_7918_(0, 1, 0); }
    public BlockPos m_6630_(int n) { return m_7918_(0, n, 0); }
    public BlockPos m_7495_() { return m_7918_(0, -1, 0); }
    public BlockPos m_122029_() { return m_7918_(1, 0, 0); }
    public BlockPos m_122030_(int n) { return m_7918_(n, 0, 0); }
    public BlockPos m_122024_() { return m_7918_(-1, 0, 0); }
    public BlockPos m_122019_() { return m_7918_(0, 0, 1); }
    public BlockPos m_122012_() { return m_7918_(0, 0, -1); }
    /** relative: the neighbour on that side. */
    public BlockPos m_121945_(Direction d) { return m_7918_(d.dx, d.dy, d.dz); }

    /** asLong: packs the position into one long (26 bits x, 26 bits z, 12 bits y). */
    public long m_121878_() {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | ((long) y & 0xFFFL);
    }

    public BlockPos m_7949_() { return this; }
    public MutableBlockPos m_122032_() { return new MutableBlockPos(x, y, z); }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { super(0, 0, 0); }
        public MutableBlockPos(int x, int y, int z) { super(x, y, z); }

        public MutableBlockPos m_122178_(int x, int y, int z) { this.x = x; this.y = y; this.z = z; return this; }
        public MutableBlockPos m_122184_(int dx, int dy, int dz) { return m_122178_(x + dx, y + dy, z + dz); }
        @Override public BlockPos m_7949_() { return new BlockPos(x, y, z); }
    }
}
