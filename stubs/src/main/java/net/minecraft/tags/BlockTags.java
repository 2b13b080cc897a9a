// Stand-in for Minecraft's BlockTags: the block tags the mod names, holding the block ids the code expects in them.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    private BlockTags() {}

    // WorldBorders: ground never accepted for a safe landing
    public static final TagKey<Block> f_13035_ = TagKey.of(Registries.f_256747_, "leaves",
            "oak_leaves", "spruce_leaves", "birch_leaves", "jungle_leaves", "acacia_leaves", "dark_oak_leaves",
            "mangrove_leaves", "cherry_leaves", "azalea_leaves", "flowering_azalea_leaves");
    public static final TagKey<Block> f_13106_ = TagKey.of(Registries.f_256747_, "ice",
            "ice", "packed_ice", "blue_ice", "frosted_ice");
    // WorldBorders: harmful blocks that burn whoever stands in them
    public static final TagKey<Block> f_13076_ = TagKey.of(Registries.f_256747_, "fire", "fire", "soul_fire");
    public static final TagKey<Block> f_13087_ = TagKey.of(Registries.f_256747_, "campfires", "campfire", "soul_campfire");
    static { // the beds tag the ban lists name as "#minecraft:beds"
        TagKey.of(Registries.f_256747_, "beds",
            "white_bed", "orange_bed", "magenta_bed", "light_blue_bed", "yellow_bed", "lime_bed", "pink_bed", "gray_bed",
            "light_gray_bed", "cyan_bed", "purple_bed", "blue_bed", "brown_bed", "green_bed", "red_bed", "black_bed");
    }

    public static TagKey<Block> create(ResourceLocation id) { return TagKey.create(Registries.f_256747_, id); }
}
