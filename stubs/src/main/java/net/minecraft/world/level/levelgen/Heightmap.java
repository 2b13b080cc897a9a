// Stand-in for Minecraft's Heightmap: which blocks count when finding the top of a column.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    public enum Types {
        /** Any block but air. */
        WORLD_SURFACE(s -> !s.m_60795_()),
        /** Blocks with a collision shape, and fluids. */
        MOTION_BLOCKING(Heightmap::blocksMotion),
        MOTION_BLOCKING_NO_LEAVES(s -> blocksMotion(s) && !(s.m_60734_() instanceof LeavesBlock));

        private final Predicate<BlockState> counts;

        Types(Predicate<BlockState> counts) { this.counts = counts; }

        public boolean counts(BlockState state) { return counts.test(state); }
    }

    private static boolean blocksMotion(BlockState s) {
        return s.m_60734_().height() > 0 || !s.m_60819_().m_76178_();
    }
}
