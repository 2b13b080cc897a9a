// Stand-in for Minecraft's TurtleEggBlock: eggs an entity may break by walking on them.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

public class TurtleEggBlock extends Block {
    public TurtleEggBlock() {
        super(MapColor.SAND, 0.4375);
    }

    /** One chance in {@code chance} that the trampling entity breaks the eggs. */
    private void destroyEgg(Level level, BlockState state, BlockPos pos, Entity entity, int chance) {
        if (level.f_46441_.m_188503_(chance) == 0) level.m_46953_(pos, false, entity);
    }
}
