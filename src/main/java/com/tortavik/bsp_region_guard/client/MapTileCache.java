package com.tortavik.bsp_region_guard.client;

import com.tortavik.bsp_region_guard.claim.MapTiles;
import com.tortavik.bsp_region_guard.network.MapTilesPacket;
import com.tortavik.bsp_region_guard.network.MapTilesRequestPacket;
import com.tortavik.bsp_region_guard.network.RegionNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.material.MapColor;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side cache of map colour tiles per dimension and chunk, requested
 * from the server on demand and dropped when the client's level changes.
 */
public final class MapTileCache {
    private MapTileCache() {
    }

    /** dimension id -> chunk -> packed colours (see the packet). */
    private static final Map<String, Map<Long, byte[]>> TILES = new HashMap<>();
    // Asked-for keys, so a tile is requested once until its answer arrives.
    private static final Set<String> ASKED = new HashSet<>();
    // The level the cache belongs to; a different level clears it.
    private static @Nullable Object level;

    private static void clearIfLevelChanged() {
        Object now = Minecraft.m_91087_().f_91073_;
        if (now != level) {
            clear();
            level = now;
        }
    }

    public static void receive(MapTilesPacket msg) {
        clearIfLevelChanged();
        Map<Long, byte[]> world = TILES.computeIfAbsent(msg.dimension(), k -> new HashMap<>());
        for (int i = 0; i < msg.chunks().size(); i++) {
            world.put(msg.chunks().get(i), msg.colours().get(i));
            ASKED.remove(msg.dimension() + "|" + msg.chunks().get(i));
        }
    }

    public static @Nullable byte[] chunk(String dimension, long chunk) {
        clearIfLevelChanged();
        Map<Long, byte[]> world = TILES.get(dimension);
        return world == null ? null : world.get(chunk);
    }

    /** A packed map colour as an opaque ARGB word. */
    public static int argb(byte packed) {
        int abgr = MapColor.m_284315_(packed & 0xFF);
        return 0xFF000000 | (abgr & 0xFF) << 16 | (abgr & 0xFF00) | (abgr >> 16 & 0xFF);
    }

    /**
     * Ask the server for tiles the cache does not hold (all of them when
     * {@code refresh} is set), skipping ones already asked for.
     */
    public static void want(String dimension, List<Long> chunks, boolean refresh) {
        clearIfLevelChanged();
        List<Long> ask = new ArrayList<>();
        for (long c : chunks) {
            if (!refresh && chunk(dimension, c) != null) {
                continue;
            }
            if (ASKED.add(dimension + "|" + c)) {
                ask.add(c);
            }
        }
        // At most 256 chunks per request.
        for (int i = 0; i < ask.size(); i += MapTiles.MAX_PER_REQUEST) {
            RegionNetwork.CHANNEL.sendToServer(new MapTilesRequestPacket(dimension, refresh,
                    ask.subList(i, Math.min(ask.size(), i + MapTiles.MAX_PER_REQUEST))));
        }
    }

    public static void clear() {
        TILES.clear();
        ASKED.clear();
    }
}
