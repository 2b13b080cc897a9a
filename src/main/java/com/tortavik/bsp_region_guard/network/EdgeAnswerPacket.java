/*
 * Carries a player's yes-or-no travel choice from client to server, where it is passed to
 * EdgeLinks.answer together with the prompt's token so the server can match it to the prompt it
 * sent. Encode and decode handle the token and the flag in the same order.
 */
package com.tortavik.bsp_region_guard.network;

import com.tortavik.bsp_region_guard.protection.EdgeLinks;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client to server: the player's answer to an {@link EdgePromptPacket}. */
public record EdgeAnswerPacket(int token, boolean travel) {

    public static void encode(EdgeAnswerPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.token);
        buf.writeBoolean(msg.travel);
    }

    public static EdgeAnswerPacket decode(FriendlyByteBuf buf) {
        return new EdgeAnswerPacket(buf.m_130242_(), buf.readBoolean());
    }

    /**
     * When the context has no sending player, the answer is dropped without a reply, but the
     * packet is still marked handled either way.
     */
    public static void handle(EdgeAnswerPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        if (player != null) EdgeLinks.answer(player, msg.token, msg.travel);
        ctx.get().setPacketHandled(true);
    }
}
