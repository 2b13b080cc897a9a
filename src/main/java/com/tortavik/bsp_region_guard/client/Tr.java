package com.tortavik.bsp_region_guard.client;

import com.tortavik.bsp_region_guard.BSPRegionGuard;

import net.minecraft.client.resources.language.I18n;

/**
 * The screens' text: each key is looked up in the mod's key space through the game's language,
 * with the arguments formatted in. Where the language has no translation, the key itself shows.
 */
public final class Tr {
    private Tr() {
    }

    public static String t(String key, Object... args) {
        return I18n.get(BSPRegionGuard.MODID + "." + key, args);
    }

    /** The ".one" or ".many" form of the key by {@code count}, which is the first argument. */
    public static String n(String key, long count, Object... more) {
        Object[] args = new Object[more.length + 1];
        args[0] = count;
        System.arraycopy(more, 0, args, 1, more.length);
        return t(key + (count == 1 ? ".one" : ".many"), args);
    }
}
