/*
 * Registers the region wand item under the "bsp_region_guard" namespace and lists it in one
 * creative tab. register must receive the mod event bus, which both attaches the deferred register
 * and adds the tab-building listener.
 */
package com.tortavik.bsp_region_guard.registry;

import com.tortavik.bsp_region_guard.item.RegionWandItem;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The mod's single registry entry: the region wand.
 */
public final class ModItems {

    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "bsp_region_guard");

    public static final RegistryObject<Item> REGION_WAND =
            ITEMS.register("region_wand", RegionWandItem::new);

    private ModItems() {}

    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        modBus.addListener(ModItems::onCreativeTabs);
    }

    private static void onCreativeTabs(BuildCreativeModeTabContentsEvent event) {
        // The event fires once per tab, so this key check puts the wand only in the tab whose key
        // matches this constant.
        if (event.getTabKey() == CreativeModeTabs.f_256869_) {
            event.accept(REGION_WAND);
        }
    }
}
