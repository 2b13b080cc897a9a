/*
 * Server-to-client reply listing, for each BannedBlocks.Rule, the entry ids that apply, tagged
 * with a purpose code and a region id and name. Encode and decode both walk Rule.values() in
 * declaration order and put a count before each rule's list, so the two ends must share one enum
 * order. handle forwards the decoded packet to BannedHereClient on the client.
 */
package com.tortavik.bsp_region_guard.network;

import com.tortavik.bsp_region_guard.client.BannedHereClient;
import com.tortavik.bsp_region_guard.protection.BannedBlocks;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> client answer to a {@link BannedListRequestPacket}: one list of
 * entries per {@link BannedBlocks.Rule}.
 */
public record BannedListPacket(
        int purpose,
        String regionId,
        String regionName,
        Map<BannedBlocks.Rule, List<String>> lists) {

    /**
     * Purpose codes echoed back from the request; BannedListRequestPacket clamps any incoming
     * value into the range STATUS to INFO before building a reply.
     */
    public static final int STATUS = 0;
    public static final int OPEN = 1;
    public static final int INFO = 2;

    /**
     * Per-rule cap applied on both sides; longer lists are cut short, not rejected.
     */
    static final int MAX_ENTRIES = 4096;

    public static void encode(BannedListPacket msg, FriendlyByteBuf buf) {
        buf.writeByte(msg.purpose);
        buf.m_130072_(msg.regionId, 128);
        buf.m_130072_(msg.regionName, 128);
        for (BannedBlocks.Rule rule : BannedBlocks.Rule.values()) {
            // A rule missing from the map is sent as an empty list, so every rule is always
            // written with a count.
            List<String> ids = msg.lists.getOrDefault(rule, List.of());
            // Example: a rule with 5000 ids writes a count of 4096 followed by only the first 4096
            // ids.
            int count = Math.min(ids.size(), MAX_ENTRIES);
            buf.m_130130_(count);
            for (int i = 0; i < count; i++) {
                buf.m_130072_(ids.get(i), 256);
            }
        }
    }

    public static BannedListPacket decode(FriendlyByteBuf buf) {
        int purpose = buf.readByte();
        String regionId = buf.m_130136_(128);
        String regionName = buf.m_130136_(128);
        // The EnumMap is filled with every rule in declaration order, so after decode no rule is
        // missing, only possibly empty.
        Map<BannedBlocks.Rule, List<String>> lists = new EnumMap<>(BannedBlocks.Rule.class);
        for (BannedBlocks.Rule rule : BannedBlocks.Rule.values()) {
            // The count is clamped again here, so the list allocation never exceeds 4096 slots.
            int count = Math.min(buf.m_130242_(), MAX_ENTRIES);
            List<String> ids = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                ids.add(buf.m_130136_(256));
            }
            lists.put(rule, ids);
        }
        return new BannedListPacket(purpose, regionId, regionName, lists);
    }

    /** Whether any rule lists at least one entry. */
    public boolean any() {
        // Because decode puts a list for every rule, this checks for a non-empty list rather than
        // for present keys.
        return lists.values().stream().anyMatch(l -> !l.isEmpty());
    }

    public static void handle(BannedListPacket msg, Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> BannedHereClient.receive(msg));
        ctx.get().setPacketHandled(true);
    }
}
