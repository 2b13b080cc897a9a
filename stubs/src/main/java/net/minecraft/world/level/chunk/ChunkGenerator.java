// Stand-in for Minecraft's ChunkGenerator: no world generation, so every base column is air.
package net.minecraft.world.level.chunk;

import java.util.Arrays;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.RandomState;

public class ChunkGenerator {
    /** getBaseColumn: the terrain the generator would make at x, z. */
    public NoiseColumn m_214184_(int x, int z, Level level, RandomState random) {
        BlockState[] column = new BlockState[level.m_141928_()];
        Arrays.fill(column, Blocks.f_50016_.m_49966_());
        return new NoiseColumn(level.m_141937_(), column);
    }
}
