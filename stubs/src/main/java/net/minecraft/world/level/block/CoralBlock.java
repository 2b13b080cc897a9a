// Stand-in for Minecraft's CoralBlock: living coral that turns into its dead form when ticked with no water beside it.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

public class CoralBlock extends Block {
    private final Block dead;

    public CoralBlock(MapColor color, double height, Block dead) {
        super(color, height);
        this.dead = dead;
    }

    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        for (Direction d : Direction.values()) if (!level.m_6425_(pos.m_121945_(d)).m_76178_()) return;
        level.m_7731_(pos, dead.m_49966_(), 2);
    }
}
