/*
 * Checks that the LuckPerms bridge reads groups from a live LuckPerms, and that those groups drive
 * three things: rank-gated region entry, mine entry and digging, and per-rank claim limits. The
 * test builds a region that allows only vip and a mine ranked for VIP. It creates a vip group that
 * one mock player inherits, walks both players across each border with MovementTracker ticks, and
 * posts block-break events. The finally block undoes everything the test adds (regions, tracker
 * state, the LuckPerms user and group, the mock players) so later tests start from a clean store
 * and permission set.
 */
package com.tortavik.bsp_region_guard.gametest;

import com.tortavik.bsp_region_guard.BSPRegionGuard;
import com.tortavik.bsp_region_guard.api.Cuboid;
import com.tortavik.bsp_region_guard.claim.Claims;
import com.tortavik.bsp_region_guard.command.RegionEdits;
import com.tortavik.bsp_region_guard.compat.LuckPermsBridge;
import com.tortavik.bsp_region_guard.flag.Flags;
import com.tortavik.bsp_region_guard.mine.Mines;
import com.tortavik.bsp_region_guard.protection.MovementTracker;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionStore;
import com.tortavik.bsp_region_guard.region.RegionType;

import java.util.Set;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.types.InheritanceNode;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

// The LuckPerms bridge against a real LuckPerms. The test skips itself
// when LuckPerms is not loaded.
@GameTestHolder("bsp_region_guard")
@PrefixGameTestTemplate(false)
public class LuckPermsGameTests {

    private static final String EMPTY = "empty";

    // Ranks from LuckPerms gate region entry and mine digging, and raise
    // the claim limit.
    @GameTest(m_177046_ = EMPTY, m_177042_ = 400)
    public void ranks_come_from_luckperms_and_gate_entry_and_claim_limits(GameTestHelper h) {
        // The check comes before anything is created, so a run without LuckPerms never reaches
        // LuckPermsProvider.get() or the cleanup that uses it.
        if (!LuckPermsBridge.isPresent()) {
            // LuckPerms is not loaded: the test passes without doing anything.
            BSPRegionGuard.LOGGER.warn("LuckPerms is not loaded in this run; the LuckPerms test did nothing.");
            h.m_177412_();
            return;
        }

        ServerLevel level = h.m_177100_();
        ServerPlayer vip = TestPlayers.mockServerPlayer(h);
        ServerPlayer pleb = TestPlayers.mockServerPlayer(h);
        LuckPerms lp = LuckPermsProvider.get();
        // These start as null so the finally block cleans up only the LuckPerms objects that were
        // actually made; a failure partway through leaves the rest alone.
        Group group = null;
        User vipUser = null;

        // A ranked region (allowed_ranks=vip) and a mine ranked for VIP.
        Region r = new Region("lp_gate", level.m_46472_(),
            Cuboid.of(h.m_177449_(new BlockPos(2, 1, 2)), h.m_177449_(new BlockPos(9, 8, 9))),
            RegionType.PROTECTED);
        // Entry to lp_gate is limited to players whose groups include vip; lp_gate spans relative
        // x and z 2 to 9 and y 1 to 8.
        r.setFlag(Flags.ALLOWED_RANKS, Set.of("vip"));
        RegionStore.get(level).add(r);
        Region mine = new Region("lp_mine", level.m_46472_(),
            Cuboid.of(h.m_177449_(new BlockPos(2, 12, 2)), h.m_177449_(new BlockPos(9, 18, 9))),
            RegionType.PROTECTED);
        RegionStore.get(level).add(mine);
        Mines.makeMine(RegionStore.get(level), mine);
        // The mine is ticked for "VIP" in upper case while the LuckPerms group is "vip", and the
        // checks below expect the vip player through, so the rank match must not depend on case.
        RegionEdits.rank(RegionStore.get(level), mine, "VIP", true);
        try {
            // join() blocks until LuckPerms finishes, so the group exists before the user is given
            // an inheritance node for it.
            group = lp.getGroupManager().createAndLoadGroup("vip").join();
            vipUser = lp.getUserManager().loadUser(vip.m_20148_(), vip.m_36316_().getName()).join();
            vipUser.data().add(InheritanceNode.builder(group).build());
            // Saving before the bridge is queried means groupsOf sees the new inheritance and not
            // the user's state before the change.
            lp.getUserManager().saveUser(vipUser).join();
            // The other player is loaded but given nothing, so LuckPerms holds a user for it that
            // lacks vip.
            lp.getUserManager().loadUser(pleb.m_20148_(), pleb.m_36316_().getName()).join();

            // The bridge sees LuckPerms' groups and each player's groups.
            h.m_246336_(LuckPermsBridge.groupNames().contains("vip") && LuckPermsBridge.groupNames().contains("default"),
                "the bridge lists the groups: " + LuckPermsBridge.groupNames());
            h.m_246336_(LuckPermsBridge.groupsOf(vip.m_20148_()).contains("vip"),
                "the vip player's groups include vip: " + LuckPermsBridge.groupsOf(vip.m_20148_()));
            h.m_277053_(LuckPermsBridge.groupsOf(pleb.m_20148_()).contains("vip"), "the other player is not vip");

            // Region entry: the rank-gated region walls the non-vip off.
            BlockPos out = h.m_177449_(new BlockPos(11, 2, 5));
            BlockPos in = h.m_177449_(new BlockPos(8, 2, 5));
            // Each player is ticked at x=11, outside the region's 2..9 span, at time 0, then moved
            // to x=8 inside and ticked at time 1. The tracker sees that step as a crossing and is
            // expected to put a refused player back at out.
            for (ServerPlayer p : new ServerPlayer[]{vip, pleb}) {
                p.m_6034_(out.m_123341_() + 0.5, out.m_123342_(), out.m_123343_() + 0.5);
                MovementTracker.tick(p, 0L);
                p.m_6034_(in.m_123341_() + 0.5, in.m_123342_(), in.m_123343_() + 0.5);
                MovementTracker.tick(p, 1L);
            }
            h.m_246336_(vip.m_20183_().equals(in), "the vip walks into the rank-gated region");
            h.m_246336_(pleb.m_20183_().equals(out), "the other player is held at the border");
            // Cleared so positions recorded during the gate run do not carry into the mine run,
            // which uses other coordinates.
            MovementTracker.clearAll();

            // Mine entry: only the vip digs the ranked mine.
            BlockPos mineOut = h.m_177449_(new BlockPos(11, 14, 5));
            BlockPos mineIn = h.m_177449_(new BlockPos(8, 14, 5));
            for (ServerPlayer p : new ServerPlayer[]{vip, pleb}) {
                p.m_6034_(mineOut.m_123341_() + 0.5, mineOut.m_123342_(), mineOut.m_123343_() + 0.5);
                MovementTracker.tick(p, 0L);
                p.m_6034_(mineIn.m_123341_() + 0.5, mineIn.m_123342_(), mineIn.m_123343_() + 0.5);
                MovementTracker.tick(p, 1L);
            }
            h.m_246336_(vip.m_20183_().equals(mineIn), "the vip walks into the mine that has vip ticked");
            h.m_246336_(pleb.m_20183_().equals(mineOut), "the other player is held at the mine's edge");
            // x=9 is the mine's outer column, so this block lies inside the mine while the pleb
            // still stands outside at x=11.
            BlockPos edge = h.m_177449_(new BlockPos(9, 14, 5));
            // A block is placed so each break event carries a real block state read back from the
            // level.
            level.m_7731_(edge, Blocks.f_50069_.m_49966_(), 3);
            BlockEvent.BreakEvent plebDig = new BlockEvent.BreakEvent(level, edge, level.m_8055_(edge), pleb);
            // Posting on the Forge event bus runs the mod's break handlers, and a cancelled event
            // is how a refused dig shows up.
            MinecraftForge.EVENT_BUS.post(plebDig);
            h.m_246336_(plebDig.isCanceled(), "and cannot dig the mine from there");
            BlockEvent.BreakEvent vipDig = new BlockEvent.BreakEvent(level, edge, level.m_8055_(edge), vip);
            MinecraftForge.EVENT_BUS.post(vipDig);
            h.m_277053_(vipDig.isCanceled(), "the vip digs");

            // Claims: the rank's limit lifts the default from the config.
            h.m_246336_(Claims.INSTANCE.claimLimit(vip) == 5,
                "vip:5 from the config raises the claim limit: " + Claims.INSTANCE.claimLimit(vip));
            // Both expected values depend on the config giving vip a limit of 5 and a default of
            // 3.
            h.m_246336_(Claims.INSTANCE.claimLimit(pleb) == 3,
                "the default limit stays 3: " + Claims.INSTANCE.claimLimit(pleb));
        } finally {
            RegionStore.get(level).remove("lp_gate");
            RegionStore.get(level).remove("lp_mine");
            MovementTracker.clearAll();
            // User cleanup and group deletion run only when each was created, and deleteGroup is
            // joined so the group is gone before the next test starts.
            if (vipUser != null) lp.getUserManager().cleanupUser(vipUser);
            if (group != null) lp.getGroupManager().deleteGroup(group).join();
            vip.m_146870_();
            pleb.m_146870_();
        }
        // Reached only when the body and the cleanup complete without throwing, so any failed
        // check skips it.
        h.m_177412_();
    }
}
