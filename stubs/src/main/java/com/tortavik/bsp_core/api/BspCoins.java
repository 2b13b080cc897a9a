// Stand-in for BSP-Core's BspCoins: coin items carried in the inventory, each tier worth a number of copper.
package com.tortavik.bsp_core.api;

import com.tortavik.bsp_core.registry.ModItems;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public final class BspCoins {
    /** Tier name to its worth in copper, lowest first (gold is worth 2 copper). */
    private static final Map<String, Long> VALUES = new LinkedHashMap<>();

    static {
        VALUES.put("copper", 1L);
        VALUES.put("gold", 2L);
    }

    private BspCoins() {}

    public static List<String> tiers() {
        return List.copyOf(VALUES.keySet());
    }

    public static long value(String tier) {
        Long v = VALUES.get(tier);
        if (v == null) throw new IllegalArgumentException("no coin tier " + tier);
        return v;
    }

    /** What the coins in the player's inventory are worth, in copper. */
    public static long worth(ServerPlayer player) {
        Inventory inv = player.m_150109_();
        long sum = 0;
        for (int i = 0; i < inv.m_6643_(); i++) {
            sum += worth(inv.m_8020_(i));
        }
        return sum;
    }

    /** Takes coins worth {@code amount}: all carried coins go and the change comes back as coins. */
    public static boolean pay(ServerPlayer player, int amount) {
        long has = worth(player);
        if (amount < 0 || has < amount) return false;
        Inventory inv = player.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (worth(inv.m_8020_(i)) > 0) inv.m_6836_(i, ItemStack.f_41583_);
        }
        give(player, has - amount);
        return true;
    }

    /** Gives coins worth {@code amount}, highest tiers first; what the inventory cannot take is dropped. */
    public static void give(ServerPlayer player, long amount) {
        List<String> high = new ArrayList<>(VALUES.keySet());
        java.util.Collections.reverse(high);
        for (String tier : high) {
            long count = amount / VALUES.get(tier);
            amount -= count * VALUES.get(tier);
            for (; count > 0; count -= Integer.MAX_VALUE) {
                ItemStack stack = new ItemStack(ModItems.COINS.get(tier), (int) Math.min(count, Integer.MAX_VALUE));
                if (!player.m_150109_().m_36054_(stack)) player.m_36176_(stack, false);
            }
        }
    }

    private static long worth(ItemStack stack) {
        if (stack.m_41619_()) return 0;
        for (Map.Entry<String, Long> e : VALUES.entrySet()) {
            if (stack.m_41720_() == ModItems.COINS.get(e.getKey())) return e.getValue() * stack.m_41613_();
        }
        return 0;
    }
}
