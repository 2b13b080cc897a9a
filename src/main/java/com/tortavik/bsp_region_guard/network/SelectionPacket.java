/*
 * Sends the player's selection, a dimension and two corner positions that may each be null, from
 * server to client. encode writes each field as optional in a fixed order that decode reads back,
 * so a missing corner arrives as null rather than as some default position. handle forwards the
 * record to RegionClient on the client only and marks it handled.
 */
package com.tortavik.bsp_region_guard.network;

import com.tortavik.bsp_region_guard.client.RegionClient;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Server → client: the player's current selection.
 * Null fields are sent as absent.
 */
public record SelectionPacket(@Nullable ResourceLocation dimension,
                               @Nullable BlockPos pos1, @Nullable BlockPos pos2) {
    public static void encode(SelectionPacket msg, FriendlyByteBuf buf) {
        buf.m_236821_(msg.dimension, (b, d) -> b.m_130085_(d));
        buf.m_236821_(msg.pos1, (b, p) -> b.m_130064_(p));
        buf.m_236821_(msg.pos2, (b, p) -> b.m_130064_(p));
    }

    public static SelectionPacket decode(FriendlyByteBuf buf) {
        // Three optional reads in encode's order. Each field is decoded on its own, so any mix of
        // present and absent values comes through intact.
        return new SelectionPacket(buf.m_236868_(FriendlyByteBuf::m_130281_),
                buf.m_236868_(FriendlyByteBuf::m_130135_),
                buf.m_236868_(FriendlyByteBuf::m_130135_));
    }

    public static void handle(SelectionPacket msg, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RegionClient.receive(msg));
        ctx.get().setPacketHandled(true);
    }
}
