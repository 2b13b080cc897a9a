package com.tortavik.bsp_region_guard.network;

import com.tortavik.bsp_region_guard.client.RegionClient;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Server to client: open the claims panel. {@code select} names the plot to
 * show, or is null for none; {@code allowed} lists the flags allowed for it
 * and {@code limit} is the player's claim limit.
 */
public record ClaimOpenPacket(@Nullable String select, List<String> allowed, int limit) {

    public static void encode(ClaimOpenPacket msg, FriendlyByteBuf buf) {
        buf.m_236821_(msg.select, (b, s) -> b.m_130072_(s, 64));
        buf.m_236828_(msg.allowed, (b, s) -> b.m_130072_(s, 64));
        buf.m_130130_(msg.limit);
    }

    public static ClaimOpenPacket decode(FriendlyByteBuf buf) {
        return new ClaimOpenPacket(
                buf.m_236868_(b -> b.m_130136_(64)),
                buf.m_236845_(b -> b.m_130136_(64)),
                buf.m_130242_()
        );
    }

    public static void handle(ClaimOpenPacket msg, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RegionClient.receive(msg));
        ctx.get().setPacketHandled(true);
    }

    public @Nullable String select() {
        return select;
    }
}
