// Stand-in for Minecraft's LeavesBlock: leaves that decay when far from a log and not placed by a player.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.MapColor;

public class LeavesBlock extends Block {
    /** Distance to the nearest log, 7 meaning none near. */
    public static final Property<Integer> f_54418_ = Property.range("distance", 1, 7);
    /** Persistent leaves never decay. */
    public static final Property<Boolean> f_54419_ = Property.bool("persistent");

    public LeavesBlock(MapColor color) {
        super(color, 1, f_54418_, f_54419_);
        flammable = true;
    }

    @Override
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (!state.m_61143_(f_54419_) && state.m_61143_(f_54418_) == 7) {
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
