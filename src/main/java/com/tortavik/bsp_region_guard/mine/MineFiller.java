/*
 * Turns a palette and a box into one byte per block naming a palette state, then writes that plan
 * into the level in budgeted batches. plan resolves the rows to block states, fills every slot
 * with the filler row's index, then claims slots for each other row by random walks until the row
 * reaches its rounded share of the volume. The returned Job holds the plan and a cursor; callers
 * invoke apply with a block budget until done is true, and total and placed report progress. The
 * plan's index layout (x fastest, then z, then y) must match the decoding in apply.
 */
package com.tortavik.bsp_region_guard.mine;

import com.tortavik.bsp_region_guard.api.Cuboid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Repaints a mine box to a weighted random palette, incrementally.
 *
 * <p>The plan is computed once, then applied a limited number of blocks at a
 * time until it is done, so a big mine is not refilled in one blocking burst.
 */
public final class MineFiller {

    /** Vein length range (blocks) walked from each seed, so ores come in veins. */
    private static final int VEIN_MIN = 3;
    /**
     * The vein size is VEIN_MIN plus m_188503_(VEIN_MAX - VEIN_MIN + 1), which makes VEIN_MAX the
     * inclusive upper end, so veins walk 3 to 9 steps.
     */
    private static final int VEIN_MAX = 9;

    private MineFiller() {}

    /**
     * An in-flight refill: a palette array and one byte per block choosing it,
     * consumed front to back by {@link #apply(int)}.
     */
    public static final class Job {
        final ServerLevel level;
        final Cuboid box;
        final BlockState[] palette;
        /** Palette index per block, in x-fastest order. */
        final byte[] plan;
        /**
         * Index of the next plan entry to place; it only grows, so it also equals the number of
         * blocks placed so far.
         */
        int cursor;

        Job(ServerLevel level, Cuboid box, BlockState[] palette, byte[] plan) {
            this.level = level;
            this.box = box;
            this.palette = palette;
            this.plan = plan;
        }

        public boolean done() {
            // A zero-volume plan is done before any call to apply.
            return cursor >= plan.length;
        }

        public long total() {
            return plan.length;
        }

        public int placed() {
            return cursor;
        }

        /** Places at most {@code budget} blocks; returns how many were placed. */
        public int apply(int budget) {
            int sx = box.sizeX();
            int sz = box.sizeZ();
            int n = 0;
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            // Stops at the budget or at the end of the plan, so a budget of 0 or less places
            // nothing and a finished job returns 0.
            while (cursor < plan.length && n < budget) {
                int i = cursor++;
                // Decodes the flat index with the same layout plan uses: with sx 4 and sz 3, index
                // 17 gives x 1, z 1 (17/4 is 4, 4%3 is 1) and y 1 (17/12), and encoding back gives
                // 1 + 4 + 12 = 17.
                int x = i % sx;
                int z = (i / sx) % sz;
                int y = i / (sx * sz);
                p.m_122178_(box.minX() + x, box.minY() + y, box.minZ() + z);
                // 18 = notify clients and skip neighbour shape updates (no
                // cascades on thousands of placements).
                level.m_7731_(p, palette[plan[i] & 0xFF], 18);
                n++;
            }
            return n;
        }
    }

    /** Which plan index is the leftover filler: the chosen row when it is a
     *  valid index, else the heaviest weight (first such on a tie). */
    public static int fillerIndex(List<Integer> weights, int chosen) {
        // With weights [5, 8, 8] and chosen -1 the result is 1, since the later 8 is not strictly
        // greater; chosen 2 returns 2 directly, and an empty list returns 0.
        if (chosen >= 0 && chosen < weights.size()) return chosen;
        int filler = 0;
        for (int i = 1; i < weights.size(); i++) {
            if (weights.get(i) > weights.get(filler)) filler = i;
        }
        return filler;
    }

    /**
     * Plans a refill of {@code box} from the palette's rows with no chosen
     * filler — see {@link #plan(ServerLevel, Cuboid, List, RandomSource, ResourceLocation)}.
     */
    public static Job plan(ServerLevel level, Cuboid box, List<MineData.Entry> entries,
                           RandomSource random) {
        return plan(level, box, entries, random, null);
    }

    /**
     * Plans a refill of {@code box} from the palette's rows.
     *
     * <p>The filler row takes every block the other rows don't.
     * {@code fillerBlock} names which row that is; null or an id with no row
     * falls back to the heaviest row. Every other block is placed in
     * random-walk veins until its rounded share of the box is met.
     */
    public static Job plan(ServerLevel level, Cuboid box, List<MineData.Entry> entries,
                           RandomSource random, @Nullable ResourceLocation fillerBlock) {
        List<BlockState> states = new ArrayList<>();
        List<Integer> weights = new ArrayList<>();
        int chosen = -1; // plan index of the filler row, -1 = fall back to heaviest
        for (MineData.Entry e : entries) {
            Block b = e.resolve();
            // Rows that don't resolve or have no positive weight are skipped, and at most 255
            // states are kept so every index fits in a byte read back with & 0xFF.
            if (b != null && e.weight() > 0 && states.size() < 255) {
                // chosen is taken before the add, so it is the row's position among the kept
                // states rather than in entries; if the filler block has two rows, the later one
                // wins.
                if (e.block().equals(fillerBlock)) chosen = states.size();
                states.add(b.m_49966_());
                weights.add(e.weight());
            }
        }
        long volume = box.volume();
        // The plan is a single byte array with one byte per block, so oversized boxes are rejected
        // before any allocation is tried.
        if (volume > Integer.MAX_VALUE - 8) {
            throw new IllegalArgumentException("the mine is too large to refill (" + volume + " blocks)");
        }
        byte[] plan = new byte[(int) volume];
        // With only the stone row, fillerIndex returns 0 and the loop below has no other row to
        // place, so the whole box becomes stone.
        if (states.isEmpty()) { // nothing resolvable: rebuild as stone rather than fail
            states.add(Blocks.f_50069_.m_49966_());
            weights.add(1);
        }

        // The filler — the picked row, else the heaviest — absorbs whatever
        // the other blocks' rounded shares don't take.
        int filler = fillerIndex(weights, chosen);
        // Every slot starts as the filler, which lets the loop below tell a free slot from one
        // that another row has already claimed.
        Arrays.fill(plan, (byte) filler);
        int total = 0;
        for (int w : weights) total += w;
        int sx = box.sizeX();
        int sy = box.sizeY();
        int sz = box.sizeZ();

        for (int e = 0; e < states.size(); e++) {
            if (e == filler) continue;
            // Shares are rounded separately against the total weight: a 1000-block box with stone
            // 90, iron 7 and gold 3, stone being the filler, targets 70 iron and 30 gold, and
            // stone keeps the other 900.
            long target = Math.round((double) plan.length * weights.get(e) / total);
            long placed = 0;
            int guard = 0;
            // guard caps the vein seeds at four times the volume, so a target that can't be met,
            // because earlier rows took the free slots, ends the loop instead of spinning; that
            // row simply gets fewer blocks.
            while (placed < target && guard++ < plan.length * 4L) {
                int x = random.m_188503_(sx);
                int y = random.m_188503_(sy);
                int z = random.m_188503_(sz);
                int size = VEIN_MIN + random.m_188503_(VEIN_MAX - VEIN_MIN + 1);
                for (int s = 0; s < size && placed < target; s++) {
                    // A step onto a slot another row already holds still counts toward the vein
                    // length but places nothing, so veins thin out where rows overlap.
                    int i = x + z * sx + y * sx * sz;
                    if ((plan[i] & 0xFF) == filler) {
                        plan[i] = (byte) e;
                        placed++;
                    }
                    // Random walk from the seed.
                    switch (random.m_188503_(6)) {
                        // Moves are clamped to the box, so at an edge the walk can stay put and
                        // revisit the same slot.
                        case 0 -> x = Math.min(sx - 1, x + 1);
                        case 1 -> x = Math.max(0, x - 1);
                        case 2 -> z = Math.min(sz - 1, z + 1);
                        case 3 -> z = Math.max(0, z - 1);
                        case 4 -> y = Math.min(sy - 1, y + 1);
                        default -> y = Math.max(0, y - 1);
                    }
                }
            }
        }
        // The Job starts with its cursor at 0; nothing is written to the level until apply is
        // called.
        return new Job(level, box, states.toArray(new BlockState[0]), plan);
    }
}
