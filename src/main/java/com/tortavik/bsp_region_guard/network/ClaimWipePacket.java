package com.tortavik.bsp_region_guard.network;

import com.tortavik.bsp_region_guard.client.RegionClient;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to client: what the wipe is about to do - the claims and the
 * distinct owners it touches - with the code to read back, the seconds left,
 * the backups and a message.
 */
public record ClaimWipePacket(int claims, int owners, String code, int secondsLeft,
                              List<String> backups, String message) {

    public static void encode(ClaimWipePacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.claims);
        buf.m_130130_(msg.owners);
        buf.m_130072_(msg.code, 8);
        buf.m_130130_(msg.secondsLeft);
        // At most 20 backups are sent.
        buf.m_236828_(msg.backups.size() > 20 ? msg.backups.subList(0, 20) : msg.backups,
                (b, s) -> b.m_130072_(s, 128));
        buf.m_130072_(msg.message, 512);
    }

    public static ClaimWipePacket decode(FriendlyByteBuf buf) {
        return new ClaimWipePacket(buf.m_130242_(), buf.m_130242_(), buf.m_130136_(8), buf.m_130242_(),
                buf.m_236845_(b -> b.m_130136_(128)), buf.m_130136_(512));
    }

    public static void handle(ClaimWipePacket msg, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RegionClient.receive(msg));
        ctx.get().setPacketHandled(true);
    }
}
