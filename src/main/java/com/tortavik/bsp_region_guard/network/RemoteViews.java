package com.tortavik.bsp_region_guard.network;

import com.tortavik.bsp_region_guard.BSPRegionGuard;
import com.tortavik.bsp_region_guard.protection.EdgeLinks;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.storage.MirrorBackend;
import com.tortavik.bsp_region_guard.storage.RegionMirror;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * The cross-server view: a player browsing another server's claims,
 * fetched from the shared storage and held in memory.
 */
public final class RemoteViews {
    private RemoteViews() {}

    /** A server's claims in one dimension, as seen through the shared storage. */
    public record View(String server, String dimension, Map<String, Region> regions) {}

    private static final Map<UUID, View> VIEWS = new HashMap<>();

    /** What the player is looking at, or null when it is their own server or they changed dimension. */
    @Nullable
    public static View of(ServerPlayer player) {
        View v = VIEWS.get(player.m_20148_());
        if (v != null && !v.dimension().equals(
                player.m_284548_().m_46472_().m_135782_().toString())) {
            VIEWS.remove(player.m_20148_());
            return null;
        }
        return v;
    }

    /** Back to one's own server. */
    public static void clear(ServerPlayer player) {
        VIEWS.remove(player.m_20148_());
    }

    /**
     * Every known server, this one first, the rest sorted.
     * Empty when this server has no name.
     */
    public static List<String> servers() {
        String me = EdgeLinks.thisServer();
        if (me.isEmpty()) return List.of();
        List<String> out = new ArrayList<>();
        out.add(me);
        TreeSet<String> others = new TreeSet<>();
        for (var w : EdgeLinks.network()) {
            others.add(w.server());
        }
        others.remove(me);
        out.addAll(others);
        return out;
    }

    /**
     * Point the menu at another server's claims, fetched through the shared
     * storage, or back at this server's. Returns an error to show, or null.
     */
    @Nullable
    static String view(ServerPlayer player, String server) {
        if (server.isEmpty() || server.equals(EdgeLinks.thisServer())) {
            clear(player);
            RegionSync.open(player, false);
            return null;
        }
        RegionMirror mirror = RegionMirror.active();
        if (mirror == null) return "Shared storage is off; there are no other servers to look at.";
        String dim = player.m_284548_().m_46472_().m_135782_().toString();
        mirror.fetchRegionsOf(server, dim, rows -> {
            Map<String, Region> regions = new LinkedHashMap<>();
            for (MirrorBackend.RegionRow row : rows) {
                if (row.deleted()) continue;
                try {
                    Region r = RegionMirror.deserialize(row.data());
                    regions.put(r.id(), r);
                } catch (Exception e) {
                    BSPRegionGuard.LOGGER.debug("Skipping {}'s region {}: {}",
                            server, row.id(), e.toString());
                }
            }
            if (player.m_9232_()) return; // left meanwhile
            View v = new View(server, dim, regions);
            VIEWS.put(player.m_20148_(), v);
            String first = regions.values().stream().filter(r -> !r.isGlobal())
                    .map(Region::id).findFirst()
                    .orElse(regions.isEmpty() ? null : regions.keySet().iterator().next());
            RegionSync.sendRemoteList(player, v, first);
            if (first != null) RegionSync.sendDetail(player, regions.get(first), v);
        });
        return null;
    }

    /** Drops every player's view. */
    public static void clearAll() {
        VIEWS.clear();
    }
}
