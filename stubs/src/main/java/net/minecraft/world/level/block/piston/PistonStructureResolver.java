// Stand-in for Minecraft's PistonStructureResolver: the line of blocks a piston would push, and those it would break.
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class PistonStructureResolver {
    private static final int MAX_PUSH = 12;

    private final Level level;
    private final BlockPos piston;
    private final Direction facing;
    private final boolean extending;
    private final List<BlockPos> toPush = new ArrayList<>();
    private final List<BlockPos> toDestroy = new ArrayList<>();

    public PistonStructureResolver(Level level, BlockPos piston, Direction facing, boolean extending) {
        this.level = level;
        this.piston = piston;
        this.facing = facing;
        this.extending = extending;
    }

    /**
     * resolve: walks from the block in front of the piston while blocks follow; a block one walks
     * through (or a fluid) ends the line and is broken. False when the line is too long or unmovable.
     * A retracting piston pulls nothing (it is not sticky).
     */
    public boolean m_60422_() {
        toPush.clear();
        toDestroy.clear();
        if (!extending) return true;
        BlockPos p = piston.m_121945_(facing);
        while (true) {
            BlockState s = level.m_8055_(p);
            if (s.m_60795_()) return true;
            if (s.m_60713_(Blocks.f_50752_) || p.m_123342_() < level.m_141937_() || p.m_123342_() >= level.m_151558_()) return false;
            if (s.m_60734_().height() == 0) {
                toDestroy.add(p);
                return true;
            }
            if (toPush.size() == MAX_PUSH) return false;
            toPush.add(p);
            p = p.m_121945_(facing);
        }
    }

    public List<BlockPos> m_60436_() { return toPush; }

    public List<BlockPos> m_60437_() { return toDestroy; }
}
