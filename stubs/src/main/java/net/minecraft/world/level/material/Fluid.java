// Stand-in for Minecraft's Fluid: a kind of fluid (none, water or lava), registered under its id.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;

public class Fluid {
    public static final Fluid EMPTY = register("empty", new Fluid());

    protected static <F extends Fluid> F register(String path, F fluid) {
        return BuiltInRegistries.FLUID.register(new ResourceLocation("minecraft", path), fluid);
    }

    public boolean m_205067_(TagKey<Fluid> tag) { return BuiltInRegistries.FLUID.inTag(this, tag); }

    /** What the fluid does when its state at pos is ticked. */
    public void tick(Level level, BlockPos pos, FluidState state) {
    }
}
