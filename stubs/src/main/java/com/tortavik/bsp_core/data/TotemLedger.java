// Stand-in for BSP-Core's TotemLedger: the placed totems (and running steals) of a server, in memory.
package com.tortavik.bsp_core.data;

import com.tortavik.bsp_core.api.BspTotems;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;

public final class TotemLedger {
    private static final Map<MinecraftServer, TotemLedger> BY_SERVER = new WeakHashMap<>();

    public final Map<GlobalPos, BspTotems.Placed> placed = new LinkedHashMap<>();
    /** The thief stealing each totem, by the totem's position. */
    public final Map<GlobalPos, UUID> steals = new LinkedHashMap<>();

    public static synchronized TotemLedger get(MinecraftServer server) {
        return BY_SERVER.computeIfAbsent(server, s -> new TotemLedger());
    }

    public void recordPlaced(UUID owner, GlobalPos where, int tier) {
        placed.put(where, new BspTotems.Placed(where, owner, tier));
    }

    public void recordRemoved(GlobalPos where) {
        placed.remove(where);
        steals.remove(where);
    }
}
