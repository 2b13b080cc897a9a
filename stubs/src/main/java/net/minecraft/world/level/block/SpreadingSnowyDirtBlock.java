// Stand-in for Minecraft's SpreadingSnowyDirtBlock: grass or mycelium, spreading onto nearby uncovered dirt on random ticks.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

public class SpreadingSnowyDirtBlock extends Block {
    public SpreadingSnowyDirtBlock(MapColor color) {
        super(color, 1);
    }

    /** Whether the block may live at pos: nothing solid and no fluid right above it. */
    private static boolean canBeGrass(LevelReader level, BlockPos pos) {
        BlockState above = level.m_8055_(pos.m_7494_());
        return above.m_60734_().height() < 1 && above.m_60819_().m_76178_();
    }

    protected static boolean canPropagate(BlockState state, LevelReader level, BlockPos pos) {
        return canBeGrass(level, pos);
    }

    @Override
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (!canBeGrass(level, pos)) {
            level.m_7731_(pos, Blocks.f_50493_.m_49966_(), 3);
            return;
        }
        for (int i = 0; i < 4; i++) {
            BlockPos p = pos.m_7918_(random.m_188503_(3) - 1, random.m_188503_(5) - 3, random.m_188503_(3) - 1);
            if (level.m_8055_(p).m_60713_(Blocks.f_50493_) && canPropagate(state, level, p)) {
                level.m_7731_(p, m_49966_(), 3);
            }
        }
    }
}
