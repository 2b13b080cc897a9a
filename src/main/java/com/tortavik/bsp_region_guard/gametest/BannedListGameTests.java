/*
 * Checks how banned-item lists are gathered for a player and sent to the client. One test defines
 * a plot region with place and carry bans in the level's RegionStore, moves a mock player in and
 * out of it, and compares BannedList.here and BannedList.region results, including a nested shop
 * without bans and a region without corners; the store entries are removed in a finally block. A
 * second test checks which entry strings count as groups and what BannedBlocks.itemsMatching opens
 * them into. A third round-trips a BannedListPacket through a byte buffer.
 */
package com.tortavik.bsp_region_guard.gametest;

import com.tortavik.bsp_region_guard.api.Cuboid;
import com.tortavik.bsp_region_guard.flag.Flags;
import com.tortavik.bsp_region_guard.network.BannedListPacket;
import com.tortavik.bsp_region_guard.protection.BannedBlocks;
import com.tortavik.bsp_region_guard.protection.BannedList;
import com.tortavik.bsp_region_guard.protection.MovementTracker;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionStore;
import com.tortavik.bsp_region_guard.region.RegionType;

import io.netty.buffer.Unpooled;

import java.util.EnumMap;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The banned-items lists and their packet: which ids each rule refuses.
 */
@GameTestHolder("bsp_region_guard")
@PrefixGameTestTemplate(false)
public class BannedListGameTests {

    private static final String EMPTY = "empty";

    // ----- lookup -----

    /** Defines a plot-for-sale region and adds it to the store. */
    private static Region define(GameTestHelper h, String id, BlockPos from, BlockPos to) {
        // Both corners and the player positions in moveTo go through h.m_177449_, so region bounds
        // and player positions share one frame.
        Region r = new Region(id, h.m_177100_().m_46472_(),
                Cuboid.of(h.m_177449_(from), h.m_177449_(to)), RegionType.PLOT_FOR_SALE);
        RegionStore.get(h.m_177100_()).add(r);
        return r;
    }

    private static void moveTo(GameTestHelper h, net.minecraft.server.level.ServerPlayer p, BlockPos rel) {
        BlockPos abs = h.m_177449_(rel);
        // Adding 0.5 on x and z puts the player at the block's centre rather than its corner, so
        // the position is not on a region's edge.
        p.m_6034_(abs.m_123341_() + 0.5, abs.m_123342_(), abs.m_123343_() + 0.5);
    }

    @GameTest(m_177046_ = EMPTY)
    public void players_get_the_lists_where_they_stand_and_for_a_plot_by_id(GameTestHelper h) {
        var p = TestPlayers.mockServerPlayer(h);
        RegionStore store = RegionStore.get(h.m_177100_());
        // finally runs whether or not a check throws, so the three test ids leave the store and
        // the mock player is handled each time.
        try {
            Region plot = define(h, "bl_plot", new BlockPos(2, 1, 2), new BlockPos(9, 8, 9));
            plot.setFlag(Flags.DENY_PLACE, java.util.Set.of("#minecraft:swords"));
            plot.setFlag(Flags.DENY_CARRY, java.util.Set.of("minecraft:tnt"));
            // Called after the flags change, as it is again after the shop's parent and priority
            // are set.
            store.touch(plot);
            moveTo(h, p, new BlockPos(5, 2, 5));

            // where the player stands: named after the plot
            BannedListPacket here = BannedList.here(p, 0);
            // (5, 2, 5) lies inside the plot's (2, 1, 2) to (9, 8, 9) bounds.
            h.m_246336_(here.any() && "bl_plot".equals(here.regionId()),
                    "inside the plot the lists are named after it: " + here.regionId());
            h.m_246336_(here.lists().get(BannedBlocks.Rule.PLACE)
                            .containsAll(java.util.List.of("#minecraft:swords", "minecraft:tnt")),
                    "PLACE has the plot's own ban and its carry ban: " + here.lists());
            h.m_246336_(here.lists().get(BannedBlocks.Rule.USE).equals(java.util.List.of("minecraft:tnt")),
                    "USE has only the carry ban: " + here.lists());
            h.m_246336_(here.lists().get(BannedBlocks.Rule.CARRY).equals(java.util.List.of("minecraft:tnt")),
                    "CARRY has only the carry ban");
            // Rebuilds an entry-to-region map from the PLACE list, the shape BannedBlocks.match
            // takes, with every entry attributed to bl_plot.
            java.util.Map<String, String> place = new java.util.LinkedHashMap<>();
            here.lists().get(BannedBlocks.Rule.PLACE).forEach(e -> place.put(e, "bl_plot"));
            h.m_246336_(BannedBlocks.match(place, new net.minecraft.world.item.ItemStack(
                            net.minecraft.world.item.Items.f_42388_)) != null,
                    "a sword matches the swords tag");
            h.m_246336_(BannedBlocks.match(place, new net.minecraft.world.item.ItemStack(
                            net.minecraft.world.item.Items.f_41905_)) == null,
                    "stone is not banned");

            // outside the plot its bans are not listed
            moveTo(h, p, new BlockPos(14, 2, 14));
            // (14, 2, 14) is beyond the plot's maximum 9 on x and z.
            h.m_277053_(BannedList.here(p, 0).lists().get(BannedBlocks.Rule.PLACE)
                            .contains("#minecraft:swords"),
                    "outside the plot its bans are not listed");

            // a plot by id: read at its middle, wherever the player stands
            BannedListPacket byId = BannedList.region(p, "bl_plot", 2);
            // The middle of (2, 1, 2) to (9, 8, 9) with integer halving is (5, 4, 5): 11 / 2 = 5
            // and 9 / 2 = 4.
            h.m_246336_(byId != null && byId.lists().equals(
                            BannedList.at(h.m_177100_(), h.m_177449_(new BlockPos(5, 4, 5)))),
                    "a plot by id is read at its middle, wherever the player stands");
            h.m_246336_(BannedList.region(p, "bl_no_such_region", 2) == null,
                    "an unknown region gives nothing");

            // a nested shop without bans of its own: the lists are named
            // after the plot that bans
            Region shop = define(h, "bl_shop", new BlockPos(4, 1, 4), new BlockPos(6, 4, 6));
            // The shop sits inside the plot at (4, 1, 4) to (6, 4, 6), gets the plot as parent and
            // priority 10, but sets no ban flags of its own.
            shop.setParentId("bl_plot");
            shop.setPriority(10);
            store.touch(shop);
            moveTo(h, p, new BlockPos(5, 2, 5));
            h.m_246336_("bl_plot".equals(BannedList.here(p, 0).regionId()),
                    "the lists are named after the region that bans");

            // a region without corners has no middle to read
            Region cornerless = new Region("bl_cornerless", h.m_177100_().m_46472_(),
                    Region.NO_CORNERS, RegionType.PROTECTED);
            // Region.NO_CORNERS gives this region no bounds, so region() is expected to return
            // null for it.
            store.add(cornerless);
            h.m_246336_(BannedList.region(p, "bl_cornerless", 2) == null,
                    "a region without corners has no middle to read");
        } finally {
            // Children are removed before the parent.
            store.remove("bl_shop");
            store.remove("bl_plot");
            store.remove("bl_cornerless");
            MovementTracker.clearAll();
            p.m_146870_();
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY)
    public void tags_and_whole_mods_open_into_their_items(GameTestHelper h) {
        // The three group forms checked are a '#' tag, an '@' mod and a 'mod:*' wildcard; a plain
        // namespaced id is not one.
        h.m_246336_(BannedBlocks.isGroupEntry("#bsp:sanctuary_bans")
                        && BannedBlocks.isGroupEntry("@create")
                        && BannedBlocks.isGroupEntry("create:*"),
                "tags and whole mods are group entries");
        h.m_277053_(BannedBlocks.isGroupEntry("minecraft:tnt"), "a single id is not");

        // Only the map's keys are the entries; the "x" values stand for the region names a real
        // map would carry.
        List<net.minecraft.world.item.ItemStack> swords =
                BannedBlocks.itemsMatching(java.util.Map.of("#minecraft:swords", "x"));
        h.m_246336_(swords.stream().anyMatch(s -> s.m_150930_(net.minecraft.world.item.Items.f_42388_))
                         && swords.stream().noneMatch(s -> s.m_150930_(net.minecraft.world.item.Items.f_41905_)),
                "a tag opens into its items: " + swords.size());

        List<net.minecraft.world.item.ItemStack> vanilla =
                BannedBlocks.itemsMatching(java.util.Map.of("@minecraft", "x"));
        // More than 500 items is expected for the whole minecraft namespace, and no returned stack
        // may be empty.
        h.m_246336_(vanilla.size() > 500 && vanilla.stream().noneMatch(net.minecraft.world.item.ItemStack::m_41619_),
                "a whole mod opens into every item of it, never air: " + vanilla.size());

        h.m_246336_(BannedBlocks.itemsMatching(java.util.Map.of()).isEmpty(),
                "no entries, no items");
        h.m_177412_();
    }

    // ----- the packet -----

    @GameTest(m_177046_ = EMPTY)
    public void the_banned_list_packet_carries_every_rule_through(GameTestHelper h) {
        EnumMap<BannedBlocks.Rule, List<String>> lists = new EnumMap<>(BannedBlocks.Rule.class);
        // Mixes a tag and a mod entry so group entries survive encoding as plain strings.
        lists.put(BannedBlocks.Rule.PLACE, List.of("#bsp:sanctuary_bans", "@ballistix"));
        lists.put(BannedBlocks.Rule.USE, List.of("#bsp:sanctuary_bans"));
        // An empty list for BREAK checks that an empty rule still round-trips rather than being
        // dropped.
        lists.put(BannedBlocks.Rule.BREAK, List.of());
        lists.put(BannedBlocks.Rule.CARRY, List.of("minecraft:tnt"));
        // Arguments in order: a number, the region id, a display name, and the per-rule lists.
        BannedListPacket sent = new BannedListPacket(
                1, "sanctuary_plot_3", "Plot 3", lists);

        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        BannedListPacket.encode(sent, buf);
        // Decode reads the buffer from where encode wrote it, so the two calls must use the same
        // buffer in this order.
        BannedListPacket got = BannedListPacket.decode(buf);

        h.m_246336_(got.equals(sent), "decoded as sent: " + got);
        // A packet with no lists reports any() as false.
        h.m_246336_(!new BannedListPacket(0, "", "",
                        new EnumMap<>(BannedBlocks.Rule.class)).any(),
                "empty lists ban nothing");
        h.m_177412_();
    }
}
