package com.tortavik.bsp_region_guard.claim;

import com.tortavik.bsp_region_guard.RegionGuardConfig;
import com.tortavik.bsp_region_guard.compat.BspCore;
import com.tortavik.bsp_region_guard.region.Region;

import java.util.List;
import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Whether plot prices are paid from the bank balance or in carried BSP coins, and in
 * which coin tier; also words prices for the player. A plot with its own tier stays
 * priced in it whatever the config says.
 */
public final class Prices {

    /** The typeData key holding the plot's coin tier. */
    public static final String COIN_TIER = "coinTier";

    private Prices() {}

    /** Prices are in carried coins: the config asks for coins and BSP defines at least one tier. */
    public static boolean coins() {
        return "coins".equals(RegionGuardConfig.getOr(RegionGuardConfig.CLAIM_CURRENCY, "pieces"))
                && !BspCore.coinTiers().isEmpty();
    }

    /**
     * The tier a plot is priced in, or null when paying from the bank: the plot's own,
     * else the configured one, else BSP's first.
     */
    @Nullable
    public static String tier(@Nullable Region r) {
        if (!coins()) return null;
        List<String> tiers = BspCore.coinTiers();
        String own = r == null ? "" : r.typeData().m_128461_(COIN_TIER);
        if (tiers.contains(own)) return own;
        String config = RegionGuardConfig.getOr(RegionGuardConfig.CLAIM_COIN_TIER, "copper")
                .toLowerCase(Locale.ROOT);
        return tiers.contains(config) ? config : tiers.get(0);
    }

    /** A price as shown to the player: coins in the tier, else the bank's money. */
    public static String text(@Nullable String tier, long amount) {
        if (tier == null) return BspCore.money(amount);
        return String.format(Locale.ROOT, "%,d %s coin%s", amount, tier, amount == 1 ? "" : "s");
    }

    /** The value of a price in this tier, by BSP's coin value for the tier. */
    public static long worth(String tier, long amount) {
        return Claims.cost(amount, BspCore.coinValue(tier));
    }

    /** What a worth reads as: "coins worth 8,000 copper". */
    public static String worthText(long copper) {
        return String.format(Locale.ROOT, "coins worth %,d copper", copper);
    }

    /** Can this player pay the price, from the bank when the tier is null. */
    public static boolean affordable(ServerPlayer player, @Nullable String tier, long amount) {
        return tier == null ? BspCore.balance(player) >= amount
                : BspCore.coinWorth(player) >= worth(tier, amount);
    }

    /** What the player can pay with: their bank balance, or the worth of the coins they carry. */
    public static String holding(ServerPlayer player, @Nullable String tier) {
        return tier == null ? "your bank holds " + BspCore.money(BspCore.balance(player))
                : "you carry " + worthText(BspCore.coinWorth(player));
    }
}
