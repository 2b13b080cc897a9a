// Stand-in for BSP-Core's ModItems: one coin item per tier of BspCoins, registered as bsp_core:<tier>_coin on first use.
package com.tortavik.bsp_core.registry;

import com.tortavik.bsp_core.api.BspCoins;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ModItems {
    /** The coin item of each tier, lowest first. */
    public static final Map<String, Item> COINS = new LinkedHashMap<>();

    static {
        for (String tier : BspCoins.tiers()) {
            COINS.put(tier, BuiltInRegistries.f_257033_.register(
                    ResourceLocation.fromNamespaceAndPath("bsp_core", tier + "_coin"), new Item(new Item.Properties())));
        }
    }

    private ModItems() {}
}
