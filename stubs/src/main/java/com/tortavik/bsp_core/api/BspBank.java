// Stand-in for BSP-Core's BspBank: balances in pieces per player, kept in memory per server.
package com.tortavik.bsp_core.api;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;

public final class BspBank {
    private static final Map<MinecraftServer, Map<UUID, Long>> BALANCES = new WeakHashMap<>();

    private BspBank() {}

    private static synchronized Map<UUID, Long> accounts(MinecraftServer server) {
        return BALANCES.computeIfAbsent(server, s -> new HashMap<>());
    }

    public static synchronized long balance(MinecraftServer server, UUID player) {
        return accounts(server).getOrDefault(player, 0L);
    }

    /** Takes {@code pieces} at once when the balance covers them; {@code then} hears whether it did. */
    public static void charge(MinecraftServer server, UUID player, long pieces, String party, String reason,
                              Consumer<Boolean> then) {
        boolean ok;
        synchronized (BspBank.class) {
            long has = balance(server, player);
            ok = pieces >= 0 && has >= pieces;
            if (ok) accounts(server).put(player, has - pieces);
        }
        log(player, "charge", pieces, party, reason, ok);
        answer(server, then, ok);
    }

    public static void credit(MinecraftServer server, UUID player, long pieces, String party, String reason,
                              Consumer<Boolean> then) {
        boolean ok = pieces >= 0;
        if (ok) {
            synchronized (BspBank.class) {
                accounts(server).merge(player, pieces, BspBank::add);
            }
        }
        log(player, "credit", pieces, party, reason, ok);
        answer(server, then, ok);
    }

    public static String format(long pieces) {
        return String.format(Locale.ROOT, "%,d piece%s", pieces, pieces == 1 ? "" : "s");
    }

    private static long add(long a, long b) {
        long sum = a + b;
        return ((a ^ sum) & (b ^ sum)) < 0 ? Long.MAX_VALUE : sum;
    }

    private static void log(UUID player, String what, long pieces, String party, String reason, boolean ok) {
        System.out.println("[bsp_core bank] " + what + " " + player + " " + format(pieces) + " (" + party + ": "
                + reason + ") " + (ok ? "done" : "refused"));
    }

    /** Each answer runs once on the server thread: at once when already there, else queued to it. */
    private static void answer(MinecraftServer server, Consumer<Boolean> then, boolean ok) {
        if (server.m_18695_()) then.accept(ok);
        else server.execute(() -> then.accept(ok));
    }
}
