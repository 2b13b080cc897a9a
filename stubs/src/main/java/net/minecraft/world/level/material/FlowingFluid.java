// Stand-in for Minecraft's FlowingFluid: water or lava, spreading one block per tick down, else sideways.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

public class FlowingFluid extends Fluid {
    public static final FlowingFluid WATER = register("water", new FlowingFluid());
    public static final FlowingFluid LAVA = register("lava", new FlowingFluid());

    private static final Direction[] SIDES = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    /** The block that holds this fluid in the level (set by the block). */
    public LiquidBlock block;

    @Override
    public void tick(Level level, BlockPos pos, FluidState state) {
        BlockState here = level.m_8055_(pos);
        BlockPos below = pos.m_7495_();
        BlockState under = level.m_8055_(below);
        if (canSpreadTo(level, pos, here, Direction.DOWN, below, under, under.m_60819_(), this)) {
            level.m_7731_(below, block.state(8, false), 3);
            return;
        }
        int next = state.m_76186_() - 1;
        if (next < 1) return;
        for (Direction d : SIDES) {
            BlockPos to = pos.m_121945_(d);
            BlockState toState = level.m_8055_(to);
            FluidState toFluid = toState.m_60819_();
            if (toFluid.m_76186_() < next && canSpreadTo(level, pos, here, d, to, toState, toFluid, this)) {
                level.m_7731_(to, block.state(next, false), 3);
            }
        }
    }

    /** Whether the fluid may move into {@code to}: air, a block with no collision, or its own flowing fluid. */
    protected boolean canSpreadTo(BlockGetter getter, BlockPos from, BlockState fromState, Direction direction,
                                  BlockPos to, BlockState toState, FluidState toFluid, Fluid fluid) {
        if (toFluid.m_76178_()) return toState.m_60734_().height() == 0;
        return toFluid.fluid() == fluid && !toFluid.m_76170_();
    }
}
