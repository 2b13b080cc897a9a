// Stand-in for Minecraft's LevelReader: a readable world with a height range.
package net.minecraft.world.level;

public interface LevelReader extends BlockGetter {
    int m_141937_();

    int m_151558_();
}
