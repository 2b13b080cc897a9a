// Stand-in for Minecraft's SculkSpreader: carries sculk charge outwards; it holds no charge here, so nothing spreads.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelAccessor;

public class SculkSpreader {
    /** Moves each charge cursor one step; with no cursors there is nothing to do. */
    public void updateCursors(LevelAccessor level, BlockPos pos, RandomSource random, boolean spreadVeins) {
    }
}
