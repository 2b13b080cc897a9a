// Stand-in for Minecraft's FireBlock: on its tick, fire burns flammable neighbours away and lights air beside them.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

public class FireBlock extends Block {
    public FireBlock() {
        super(MapColor.FIRE, 0);
    }

    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        for (Direction d : Direction.values()) tryCatchFire(level, pos.m_121945_(d), 300, random, 0, d);
        for (Direction d : Direction.values()) {
            BlockPos p = pos.m_121945_(d);
            int odds = getIgniteOdds(level, p);
            if (odds > 0 && random.m_188503_(100) < odds) level.m_7731_(p, m_49966_(), 3);
        }
    }

    /** How likely air at pos catches fire (0 to 100): only beside something flammable. */
    protected int getIgniteOdds(LevelReader level, BlockPos pos) {
        if (!level.m_8055_(pos).m_60795_()) return 0;
        for (Direction d : Direction.values())
            if (level.m_8055_(pos.m_121945_(d)).m_60734_().isFlammable()) return 30;
        return 0;
    }

    /** The flammable block at pos may burn: it turns to fire or to air. */
    public void tryCatchFire(Level level, BlockPos pos, int chance, RandomSource random, int age, Direction face) {
        if (!level.m_8055_(pos).m_60734_().isFlammable() || random.m_188503_(chance) >= 60) return;
        level.m_7731_(pos, random.m_188503_(2) == 0 ? m_49966_() : Blocks.f_50016_.m_49966_(), 3);
    }
}
