/*
 * Moves a batch of per-chunk tile colour arrays for one dimension from server to client, where
 * MapTileCache.receive takes them. The two lists are parallel: entry i of colours belongs to chunk
 * i. Encode writes the dimension, a count and then chunk-and-array pairs, and decode must read
 * them back in exactly that order.
 */
package com.tortavik.bsp_region_guard.network;

import com.tortavik.bsp_region_guard.client.MapTileCache;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to client: a batch of map tile colours for one dimension, one byte
 * array per chunk, as produced by
 * {@link com.tortavik.bsp_region_guard.claim.MapTiles}.
 */
public record MapTilesPacket(String dimension, List<Long> chunks, List<byte[]> colours) {

    public static void encode(MapTilesPacket msg, FriendlyByteBuf buf) {
        buf.m_130072_(msg.dimension, 128);
        buf.m_130130_(msg.chunks.size());
        // The count comes from chunks alone, so colours must hold at least as many arrays or
        // get(i) throws partway through writing.
        for (int i = 0; i < msg.chunks.size(); i++) {
            buf.writeLong(msg.chunks.get(i));
            buf.m_130087_(msg.colours.get(i));
        }
    }

    public static MapTilesPacket decode(FriendlyByteBuf buf) {
        String dim = buf.m_130136_(128);
        int n = buf.m_130242_();
        List<Long> chunks = new ArrayList<>(n);
        List<byte[]> colours = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            chunks.add(buf.readLong());
            colours.add(buf.m_130101_(256));
        }
        return new MapTilesPacket(dim, chunks, colours);
    }

    public static void handle(MapTilesPacket msg, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> MapTileCache.receive(msg));
        ctx.get().setPacketHandled(true);
    }
}
