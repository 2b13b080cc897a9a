// Stand-in for Minecraft's Biomes: the biome keys named; there is no generation, so every level is plains.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Biomes {
    public static final ResourceKey<Biome> PLAINS = key("plains");
    public static final ResourceKey<Biome> f_48203_ = key("desert");

    private static final Holder<Biome> PLAINS_HOLDER = new Holder<>(PLAINS, new Biome());

    private static ResourceKey<Biome> key(String path) {
        return ResourceKey.m_135785_(Registries.BIOME, new ResourceLocation("minecraft", path));
    }

    /** The biome everywhere in every level. */
    public static Holder<Biome> plains() { return PLAINS_HOLDER; }
}
