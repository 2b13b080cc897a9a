// Stand-in for Minecraft's BiomeTags: the biome tag PlotBlocks asks for a sandy surface.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.Biome;

public final class BiomeTags {
    private BiomeTags() {}

    public static final TagKey<Biome> f_207604_ = TagKey.of(Registries.BIOME, "is_beach", "beach", "snowy_beach");
}
