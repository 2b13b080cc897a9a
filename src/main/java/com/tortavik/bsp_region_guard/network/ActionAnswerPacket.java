/*
 * Carries one action's result text and success flag from server to client, where handle passes it
 * to RegionClient.receive only on the client side.
 */
package com.tortavik.bsp_region_guard.network;

import com.tortavik.bsp_region_guard.client.RegionClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> client: the result line of an action and whether it succeeded.
 */
public record ActionAnswerPacket(String text, boolean ok) {

    /**
     * Text is written first, then the flag, and decode reads them in that same order. The 1024 cap
     * given to m_130072_ must match the one decode gives to m_130136_.
     */
    public static void encode(ActionAnswerPacket msg, FriendlyByteBuf buf) {
        buf.m_130072_(msg.text, 1024);
        buf.writeBoolean(msg.ok);
    }

    public static ActionAnswerPacket decode(FriendlyByteBuf buf) {
        return new ActionAnswerPacket(buf.m_130136_(1024), buf.readBoolean());
    }

    public static void handle(ActionAnswerPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The nested supplier keeps the RegionClient reference inside a lambda that only runs on
        // the client distribution.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RegionClient.receive(msg));
        ctx.get().setPacketHandled(true);
    }
}
