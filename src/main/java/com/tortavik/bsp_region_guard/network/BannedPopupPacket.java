package com.tortavik.bsp_region_guard.network;

import com.tortavik.bsp_region_guard.client.RegionClient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to client: a popup listing the items a region barred, each with
 * where it was. Only the first {@link #MAX_SHOWN} are sent in full.
 */
public record BannedPopupPacket(String regionId, List<ItemStack> items, List<String> where) {

    /** Entries sent in full; the rest are only counted. */
    public static final int MAX_SHOWN = 6;

    public static void encode(BannedPopupPacket msg, FriendlyByteBuf buf) {
        buf.m_130072_(msg.regionId, 128);
        int shown = Math.min(msg.items.size(), MAX_SHOWN);
        buf.m_130130_(msg.items.size()); // total, including the entries not sent
        buf.m_130130_(shown);
        for (int i = 0; i < shown; i++) {
            buf.m_130055_(msg.items.get(i));
            buf.m_130072_(msg.where.get(i), 128);
        }
    }

    public static BannedPopupPacket decode(FriendlyByteBuf buf) {
        String region = buf.m_130136_(128);
        int total = buf.m_130242_();
        int shown = buf.m_130242_();
        List<ItemStack> items = new ArrayList<>();
        List<String> where = new ArrayList<>();
        for (int i = 0; i < shown; i++) {
            items.add(buf.m_130267_());
            where.add(buf.m_130136_(128));
        }
        // The remainder that was not sent becomes empty stacks, so the
        // client can still count them.
        for (int i = shown; i < total; i++) {
            items.add(ItemStack.f_41583_);
            where.add("");
        }
        return new BannedPopupPacket(region, items, where);
    }

    public static void handle(BannedPopupPacket msg, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RegionClient.receive(msg));
        ctx.get().setPacketHandled(true);
    }
}
