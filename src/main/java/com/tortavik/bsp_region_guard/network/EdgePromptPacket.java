package com.tortavik.bsp_region_guard.network;

import com.tortavik.bsp_region_guard.client.RegionClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to client: ask the player whether to travel over an edge link to the
 * given server and world at x, z. The answer comes back as an
 * {@link EdgeAnswerPacket} carrying the same token.
 */
public record EdgePromptPacket(int token, String server, String world, double x, double z) {

    public static void encode(EdgePromptPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.token);
        buf.m_130072_(msg.server, 64);
        buf.m_130072_(msg.world, 128);
        buf.writeDouble(msg.x);
        buf.writeDouble(msg.z);
    }

    public static EdgePromptPacket decode(FriendlyByteBuf buf) {
        return new EdgePromptPacket(buf.m_130242_(), buf.m_130136_(64), buf.m_130136_(128),
                buf.readDouble(), buf.readDouble());
    }

    public static void handle(EdgePromptPacket msg, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RegionClient.receive(msg));
        ctx.get().setPacketHandled(true);
    }
}
