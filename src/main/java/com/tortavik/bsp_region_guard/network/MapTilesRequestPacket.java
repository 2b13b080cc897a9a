/*
 * An admin's client asks the server for map tiles of some chunks in a named dimension. The server
 * looks up that level, hands the chunks and the refresh flag to MapTiles.request, and sends the
 * resulting tiles back as a MapTilesPacket. Requests from non-admins or for dimensions that
 * resolve to no level get no reply.
 */
package com.tortavik.bsp_region_guard.network;

import com.tortavik.bsp_region_guard.claim.MapTiles;
import com.tortavik.bsp_region_guard.compat.BspCore;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client to server: please send me these tiles, refreshed if the flag is set.
 * At most 256 chunks are carried per request.
 */
public record MapTilesRequestPacket(String dimension, boolean refresh, List<Long> chunks) {

    public static void encode(MapTilesRequestPacket msg, FriendlyByteBuf buf) {
        buf.m_130072_(msg.dimension, 128);
        buf.writeBoolean(msg.refresh);
        // Chunks past MAX_PER_REQUEST are dropped before writing, so the written count always
        // matches the longs that follow; a list one longer than the cap loses its last entry.
        int n = Math.min(msg.chunks.size(), MapTiles.MAX_PER_REQUEST);
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) buf.writeLong(msg.chunks.get(i));
    }

    public static MapTilesRequestPacket decode(FriendlyByteBuf buf) {
        String dim = buf.m_130136_(128);
        boolean refresh = buf.readBoolean();
        // Capping again here means a larger count from the sender never makes the server allocate
        // or read more than MAX_PER_REQUEST chunks.
        int n = Math.min(buf.m_130242_(), MapTiles.MAX_PER_REQUEST); // never trust the wire
        List<Long> chunks = new ArrayList<>(n);
        for (int i = 0; i < n; i++) chunks.add(buf.readLong());
        return new MapTilesRequestPacket(dim, refresh, chunks);
    }

    public static void handle(MapTilesRequestPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        // Admins only.
        if (player != null && BspCore.isAdmin(player)) {
            // When the dimension string yields a null id, the level stays null and nothing is
            // sent.
            ResourceLocation id = ResourceLocation.m_135820_(msg.dimension);
            ServerLevel level = id == null ? null
                    : player.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
            if (level != null) {
                // The reply takes keys and values from the same map, so index i of both lists
                // refers to the same chunk, as MapTilesPacket requires.
                MapTiles.request(level, msg.chunks, msg.refresh,
                        tiles -> RegionNetwork.sendTo(player, new MapTilesPacket(
                                msg.dimension,
                                new ArrayList<>(tiles.keySet()),
                                new ArrayList<>(tiles.values()))));
            }
        }
        ctx.get().setPacketHandled(true);
    }
}
