// Stand-in for Minecraft's FluidTags: water and lava, holding the fluid ids.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    private FluidTags() {}

    public static final TagKey<Fluid> f_13131_ = TagKey.of(Registries.FLUID, "water", "water");
    public static final TagKey<Fluid> f_13132_ = TagKey.of(Registries.FLUID, "lava", "lava");
}
