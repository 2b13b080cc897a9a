// Stand-in for BSP-Core's BspStoreCredit: store-credit tickets spent on claims, given back on a season reset.
package com.tortavik.bsp_core.api;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

public final class BspStoreCredit {
    /** Tickets spent on a claim, keyed by "dimension claimId". */
    private record Spent(UUID owner, int tickets) {}

    private static final Map<MinecraftServer, Map<String, Spent>> SPENT = new WeakHashMap<>();
    private static final Map<MinecraftServer, Map<UUID, Integer>> CREDIT = new WeakHashMap<>();

    private BspStoreCredit() {}

    /** Records that {@code owner} spent {@code tickets} of store credit on the claim. */
    public static synchronized void spend(MinecraftServer server, UUID owner, String dimension, String claimId, int tickets) {
        SPENT.computeIfAbsent(server, s -> new HashMap<>()).merge(dimension + " " + claimId,
                new Spent(owner, tickets), (a, b) -> new Spent(owner, a.tickets() + b.tickets()));
    }

    /** The store-credit tickets the player holds. */
    public static synchronized int credit(MinecraftServer server, UUID owner) {
        return CREDIT.computeIfAbsent(server, s -> new HashMap<>()).getOrDefault(owner, 0);
    }

    /** Gives the tickets spent on the claim back to its owner; answers how many (0 for a claim bought without). */
    public static synchronized int seasonRefundClaim(MinecraftServer server, String dimension, String claimId) {
        Spent spent = SPENT.computeIfAbsent(server, s -> new HashMap<>()).remove(dimension + " " + claimId);
        if (spent == null) return 0;
        CREDIT.computeIfAbsent(server, s -> new HashMap<>()).merge(spent.owner(), spent.tickets(), Integer::sum);
        return spent.tickets();
    }
}
