// Stand-in for Forge's CreativeModeTabRegistry: the creative tabs in display order.
package net.minecraftforge.common;

import java.util.List;

import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;

public final class CreativeModeTabRegistry {
    private CreativeModeTabRegistry() {}

    public static List<CreativeModeTab> getSortedCreativeModeTabs() {
        return List.copyOf(CreativeModeTabs.tabs());
    }
}
