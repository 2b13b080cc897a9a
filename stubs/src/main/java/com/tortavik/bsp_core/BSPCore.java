// Stand-in for BSP-Core's mod class: loading mod bsp_core registers its blocks and coin items and its config.
package com.tortavik.bsp_core;

import com.tortavik.bsp_core.registry.ModBlocks;
import com.tortavik.bsp_core.registry.ModItems;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@Mod("bsp_core")
public final class BSPCore {
    public BSPCore(FMLJavaModLoadingContext context) {
        ModBlocks.SHATTER_TOTEM.get();
        ModItems.COINS.size();
        context.registerConfig(ModConfig.Type.COMMON, BSPConfig.SPEC);
    }
}
