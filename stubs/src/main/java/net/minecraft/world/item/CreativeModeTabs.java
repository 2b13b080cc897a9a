// Stand-in for Minecraft's CreativeModeTabs: the vanilla category tabs and their rebuild.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.flag.FeatureFlagSet;

public final class CreativeModeTabs {
    private CreativeModeTabs() {}

    private static final List<CreativeModeTab> TABS = new ArrayList<>();

    static {
        // Each tab lists only a few items, far fewer than Minecraft's tabs.
        tab("building_blocks", "Building Blocks", () -> List.of(Items.f_41905_, Items.f_42329_));
        tab("functional_blocks", "Functional Blocks", () -> List.of(Items.TORCH, Items.f_42570_, Items.f_42265_));
        tab("redstone_blocks", "Redstone Blocks", () -> List.of(Items.f_41996_));
    }

    /** Tools and utilities. */
    public static final ResourceKey<CreativeModeTab> f_256869_ =
            tab("tools_and_utilities", "Tools & Utilities", () -> List.of(Items.f_42409_, Items.f_42448_, Items.f_42656_));

    static {
        tab("combat", "Combat", () -> List.of(Items.f_42388_, Items.f_42412_));
        tab("food_and_drinks", "Food & Drinks", () -> List.of(Items.f_42410_));
        tab("ingredients", "Ingredients", () -> List.of(Items.f_42398_, Items.f_42415_));
    }

    private static ResourceKey<CreativeModeTab> tab(String path, String name, Supplier<List<Item>> items) {
        ResourceKey<CreativeModeTab> key =
                ResourceKey.m_135785_(Registries.CREATIVE_MODE_TAB, new ResourceLocation("minecraft", path));
        TABS.add(new CreativeModeTab(key, Component.m_237113_(name), CreativeModeTab.Type.CATEGORY, items));
        return key;
    }

    /** Every tab, in display order. */
    public static List<CreativeModeTab> tabs() { return TABS; }

    /** tryRebuildTabContents: lists each tab's items again; true as the contents were built. */
    public static boolean m_269226_(FeatureFlagSet features, boolean hasPermissions, HolderLookup.Provider registries) {
        // Rebuilds on every call and ignores all three arguments; Minecraft's version skips the
        // rebuild and returns false when they have not changed.
        for (CreativeModeTab tab : TABS) tab.buildContents();
        return true;
    }
}
