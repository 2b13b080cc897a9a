// Stand-in for Minecraft's FluidState: a fluid with an amount (8 is full) and whether it is a source.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;

public record FluidState(Fluid fluid, int amount, boolean source) {
    public static final FluidState EMPTY = new FluidState(Fluid.EMPTY, 0, false);

    public boolean m_76178_() { return fluid == Fluid.EMPTY; }

    public boolean m_76170_() { return source; }

    public int m_76186_() { return amount; }

    public boolean m_205070_(TagKey<Fluid> tag) { return fluid.m_205067_(tag); }

    /** tick: lets the fluid flow on from here. */
    public void m_76163_(Level level, BlockPos pos) { fluid.tick(level, pos, this); }
}
