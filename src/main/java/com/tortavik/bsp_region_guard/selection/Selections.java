package com.tortavik.bsp_region_guard.selection;

import com.tortavik.bsp_region_guard.network.RegionNetwork;
import com.tortavik.bsp_region_guard.network.SelectionPacket;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Server-side store of in-progress selections, one {@link Selection} per player,
 * mirrored to the player's client over a {@link SelectionPacket}.
 */
public final class Selections {

    private static final Map<UUID, Selection> SELECTIONS = new HashMap<>();

    private Selections() {}

    /** Live view of a player's selection, created on first use. */
    public static Selection of(ServerPlayer player) {
        return SELECTIONS.computeIfAbsent(player.m_20148_(), id -> new Selection());
    }

    /** Pushes the current selection to the player's own client, so the HUD follows it. */
    public static void sync(ServerPlayer player) {
        Selection sel = of(player);
        RegionNetwork.sendTo(player, new SelectionPacket(
                sel.dimension() == null ? null : sel.dimension().m_135782_(),
                sel.pos1(), sel.pos2()));
    }

    /** Forgets a player's selection entirely. */
    public static void forget(UUID player) {
        SELECTIONS.remove(player);
    }

    /** Forgets every selection. */
    public static void clearAll() {
        SELECTIONS.clear();
    }
}
