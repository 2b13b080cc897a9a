package com.tortavik.bsp_region_guard.region;

import org.jetbrains.annotations.Nullable;

import java.util.Locale;

/**
 * What kind of region this is.
 */
public enum RegionType {
    PROTECTED,

    /** The dimension's global region. */
    GLOBAL,

    PLOT_FOR_SALE,

    OPEN_FOR_BUYING,

    CLAIM,

    MINE;

    public String key() { return name().toLowerCase(Locale.ROOT); }

    @Nullable
    public static RegionType byKey(String key) {
        for (RegionType t : values()) if (t.key().equals(key)) return t;
        return null;
    }
}
