// Stand-in for Minecraft's LevelChunk: a loaded 16x16 column holding its set blocks and block entities in maps.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final ChunkPos pos;
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new HashMap<>();

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    private static long key(int x, int y, int z) {
        return ((x & 15L) << 4 | (z & 15L)) << 32 | (y & 0xFFFFFFFFL);
    }

    public ChunkPos m_7697_() { return pos; }

    public BlockState m_8055_(BlockPos p) { return state(p.m_123341_(), p.m_123342_(), p.m_123343_()); }

    public BlockState state(int x, int y, int z) {
        BlockState s = blocks.get(key(x, y, z));
        return s == null ? Blocks.f_50016_.m_49966_() : s;
    }

    /** getHeight for the column at x, z inside this chunk (only their low four bits count). */
    public int m_5885_(Heightmap.Types kind, int x, int z) {
        return level.m_6924_(kind, pos.m_45604_() + (x & 15), pos.m_45605_() + (z & 15));
    }

    public BlockEntity blockEntity(BlockPos p) {
        return blockEntities.get(key(p.m_123341_(), p.m_123342_(), p.m_123343_()));
    }

    /** Stores a state (air is forgotten); the block entity follows the block. True when something changed. */
    public boolean set(BlockPos p, BlockState state) {
        long k = key(p.m_123341_(), p.m_123342_(), p.m_123343_());
        BlockState old = state(p.m_123341_(), p.m_123342_(), p.m_123343_());
        if (state.m_60795_()) blocks.remove(k); else blocks.put(k, state);
        BlockEntity be = blockEntities.get(k);
        if (old.m_60734_() != state.m_60734_() || be == null) {
            BlockEntity fresh = state.m_60734_().newBlockEntity(p, state);
            if (fresh == null) blockEntities.remove(k); else blockEntities.put(k, fresh);
        }
        return !old.equals(state);
    }
}
