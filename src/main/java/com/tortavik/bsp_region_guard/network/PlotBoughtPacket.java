/*
 * Tells a buyer's client that a plot was bought, carrying the claim id and a display name that
 * RegionClient.receive uses on the client. On the server, onPurchased builds this packet from a
 * ClaimPurchasedEvent.
 */
package com.tortavik.bsp_region_guard.network;

import com.tortavik.bsp_region_guard.api.event.ClaimPurchasedEvent;
import com.tortavik.bsp_region_guard.client.RegionClient;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionStore;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server to client: you just bought a plot. */
public record PlotBoughtPacket(String claimId, String name) {

    public static void encode(PlotBoughtPacket msg, FriendlyByteBuf buf) {
        buf.m_130072_(msg.claimId, 64);
        buf.m_130072_(msg.name, 128);
    }

    public static PlotBoughtPacket decode(FriendlyByteBuf buf) {
        return new PlotBoughtPacket(buf.m_130136_(64), buf.m_130136_(128));
    }

    public static void handle(PlotBoughtPacket msg, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RegionClient.receive(msg));
        ctx.get().setPacketHandled(true);
    }

    // Tells a still-connected buyer about a newly bought plot, by name if the
    // plot can be found; enlargements are not reported.
    public static void onPurchased(ClaimPurchasedEvent event) {
        if (event.enlarged()) return;
        // Any entity that is not a ServerPlayer, or a player for whom m_9232_() is true, gets no
        // packet.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.m_9232_()) return;
        ServerLevel level = player.f_8924_.m_129880_(event.dimension());
        // If the dimension has no level on this server or the store has no region under the id,
        // claim stays null and the id itself stands in as the name; a missing claim "c7" is sent
        // as ("c7", "c7").
        Region claim = level == null ? null : RegionStore.get(level).get(event.claimId());
        RegionNetwork.sendTo(player, new PlotBoughtPacket(event.claimId(),
                claim == null ? event.claimId() : claim.name()));
    }
}
