package com.tortavik.bsp_region_guard.claim;

import com.tortavik.bsp_region_guard.region.Region;

import net.minecraft.nbt.CompoundTag;

/**
 * Reads and writes the data a claim carries on top of what every region has, stored in the
 * region's type data.
 */
public final class ClaimData {
    public static final String PRICE = "price";
    public static final String COST_PER_BLOCK = "costPerBlock";
    public static final String MIN_SIZE = "minSize";
    public static final String MAX_SIZE = "maxSize";
    /** What the owner paid, how much of it is coins and when. */
    public static final String BOUGHT_FOR = "boughtFor";
    public static final String BOUGHT_COINS = "boughtCoins";
    public static final String BOUGHT_AT = "boughtAt";
    /** Where the plot came from. */
    public static final String ORIGIN = "origin";
    public static final String ORIGINAL_PRICE = "originalPrice";
    /**
     * What the owner may toggle for the plot's visitors, as comma-separated flag names. Absent means
     * the nearest parent's list or the configured default; "default" clears it back to that.
     */
    public static final String PLAYER_FLAGS = "playerFlags";
    /** Plot limit; absent means no limit. */
    public static final String PLOT_LIMIT = "plotLimit";

    /** ORIGIN values. */
    public static final String ORIGIN_PLOT = "plot";
    public static final String ORIGIN_OPEN = "open";

    private ClaimData() {
    }

    public static long price(Region r) {
        return r.typeData().m_128454_(PRICE);
    }

    public static long costPerBlock(Region r) {
        return r.typeData().m_128454_(COST_PER_BLOCK);
    }

    public static int minSize(Region r) {
        return r.typeData().m_128451_(MIN_SIZE);
    }

    public static int maxSize(Region r) {
        return r.typeData().m_128451_(MAX_SIZE);
    }

    /** The stored plot limit; -1 means none was written. */
    public static int plotLimit(Region r) {
        return r.typeData().m_128441_(PLOT_LIMIT) ? r.typeData().m_128451_(PLOT_LIMIT) : -1;
    }

    public static long boughtFor(Region r) {
        return r.typeData().m_128454_(BOUGHT_FOR);
    }

    public static long boughtCoins(Region r) {
        return r.typeData().m_128454_(BOUGHT_COINS);
    }

    public static long boughtAt(Region r) {
        return r.typeData().m_128454_(BOUGHT_AT);
    }

    public static String origin(Region r) {
        return r.typeData().m_128461_(ORIGIN);
    }

    /** Zero or below clears the field: a value of zero is indistinguishable from no value. */
    public static void set(Region r, String key, long value) {
        CompoundTag t = r.typeData();
        if (value <= 0) {
            t.m_128473_(key);
        } else {
            t.m_128356_(key, value);
        }
    }

}
