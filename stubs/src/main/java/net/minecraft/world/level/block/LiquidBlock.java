// Stand-in for Minecraft's LiquidBlock: the block that holds water or lava; its "level" 0 is a source.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

public class LiquidBlock extends Block {
    public static final Property<Integer> LEVEL = Property.range("level", 0, 15);

    private final FlowingFluid fluid;

    public LiquidBlock(FlowingFluid fluid, MapColor color) {
        super(color, 0, LEVEL);
        this.fluid = fluid;
        fluid.block = this;
    }

    /** The state holding {@code amount} of the fluid (8 is full; a source is always full). */
    public BlockState state(int amount, boolean source) {
        return m_49966_().m_61124_(LEVEL, source ? 0 : amount >= 8 ? 8 : 8 - amount);
    }

    @Override
    public FluidState fluidState(BlockState state) {
        int level = state.m_61143_(LEVEL);
        return new FluidState(fluid, level == 0 || level >= 8 ? 8 : 8 - level, level == 0);
    }
}
