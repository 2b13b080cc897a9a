/*
 * Client-to-server request for banned entries, either at the sender's position (empty regionId) or
 * in a named region. On the server, answer clamps the purpose, asks BannedList for the lists and
 * always sends back a BannedListPacket, even when BannedList finds nothing.
 */
package com.tortavik.bsp_region_guard.network;

import com.tortavik.bsp_region_guard.protection.BannedBlocks;
import com.tortavik.bsp_region_guard.protection.BannedList;

import java.util.EnumMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server: asks what is banned where, replied to with a
 * {@link BannedListPacket} carrying the same {@code purpose}.
 *
 * <p>{@link #regionId} empty means "the region here"; otherwise it names one.
 */
public record BannedListRequestPacket(int purpose, String regionId) {

    public static BannedListRequestPacket here(int purpose) {
        return new BannedListRequestPacket(purpose, "");
    }

    public static void encode(BannedListRequestPacket msg, FriendlyByteBuf buf) {
        buf.writeByte(msg.purpose);
        buf.m_130072_(msg.regionId, 128);
    }

    public static BannedListRequestPacket decode(FriendlyByteBuf buf) {
        return new BannedListRequestPacket(buf.readByte(), buf.m_130136_(128));
    }

    public static void handle(BannedListRequestPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // With no sending player there is no one to answer, so nothing is sent; the packet is
        // still marked handled.
        ServerPlayer player = ctx.get().getSender();
        if (player != null) {
            answer(player, msg);
        }
        ctx.get().setPacketHandled(true);
    }

    static void answer(ServerPlayer player, BannedListRequestPacket msg) {
        // Clamps purpose into STATUS to INFO: for example 7 becomes 2 and -3 becomes 0.
        int purpose = Math.max(BannedListPacket.STATUS, Math.min(BannedListPacket.INFO, msg.purpose));
        BannedListPacket out = msg.regionId.isEmpty()
                ? BannedList.here(player, purpose)
                : BannedList.region(player, msg.regionId, purpose);
        // When BannedList returns null, the reply uses the requested id as both id and name with
        // an empty map, which encodes as an empty list for every rule.
        if (out == null) {
            out = new BannedListPacket(purpose, msg.regionId, msg.regionId,
                    new EnumMap<>(BannedBlocks.Rule.class));
        }
        RegionNetwork.sendTo(player, out);
    }
}
