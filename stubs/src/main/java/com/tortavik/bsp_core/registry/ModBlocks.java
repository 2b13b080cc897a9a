// Stand-in for BSP-Core's ModBlocks: the shatter totem and the land office, registered as bsp_core:<id> on first use.
package com.tortavik.bsp_core.registry;

import com.tortavik.bsp_core.totem.ShatterTotemBlock;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.MapColor;

public final class ModBlocks {
    public static final Supplier<Block> SHATTER_TOTEM = register("shatter_totem", new ShatterTotemBlock());
    public static final Supplier<Block> LAND_OFFICE = register("land_office", new Block(MapColor.f_283808_, 1));

    private ModBlocks() {}

    private static Supplier<Block> register(String id, Block block) {
        BuiltInRegistries.f_256975_.register(ResourceLocation.fromNamespaceAndPath("bsp_core", id), block);
        return () -> block;
    }
}
