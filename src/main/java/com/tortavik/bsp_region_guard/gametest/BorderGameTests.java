package com.tortavik.bsp_region_guard.gametest;

import com.tortavik.bsp_region_guard.RegionGuardConfig;
import com.tortavik.bsp_region_guard.api.Border;
import com.tortavik.bsp_region_guard.api.RegionGuardApi;
import com.tortavik.bsp_region_guard.command.RegionEdits;
import com.tortavik.bsp_region_guard.compat.BspCore;
import com.tortavik.bsp_region_guard.flag.Flags;
import com.tortavik.bsp_region_guard.protection.MovementTracker;
import com.tortavik.bsp_region_guard.protection.WorldBorders;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionQuery;
import com.tortavik.bsp_region_guard.region.RegionStore;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The world border: warning, pushback, the global region,
 * and the optional vanilla wall in The Overworld.
 */
@GameTestHolder("bsp_region_guard")
@PrefixGameTestTemplate(false)
public class BorderGameTests {

    private static final String EMPTY = "empty";
    private static final String BATCH = "border";

    private static void at(GameTestHelper h, ServerPlayer p, double relX, double relZ) {
        BlockPos o = h.m_177449_(BlockPos.f_121853_);
        p.m_6034_(o.m_123341_() + relX, o.m_123342_() + 2, o.m_123343_() + relZ);
    }

    /** Warning, pushback, moving someone found outside, and the admin exemption. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void players_are_warned_then_pushed_back_and_admins_pass(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        ServerPlayer player = TestPlayers.mockServerPlayer(h);
        ServerPlayer admin = TestPlayers.mockServerPlayer(h);

        // Make the second player an admin for this test; the old list is restored afterwards.
        var previousAdmins = BspCore.setAdminNames(List.of(admin.m_36316_().getName()));

        BlockPos o = h.m_177449_(BlockPos.f_121853_);
        // A border 40 blocks across, so "outside" is a real place to stand.
        RegionEdits.Result set = RegionEdits.border(level, 40, o.m_123341_(), o.m_123343_());
        Border b = WorldBorders.of(level);
        try {
            h.m_246336_(set.ok() && b != null && b.size() == 40, "border set: " + set.message());
            h.m_246336_(RegionStore.get(level).global().typeData().m_128451_("borderSize") == 40,
                    "it is kept on the world's global region");
            h.m_246336_(b.equals(RegionGuardApi.get().regions().border(level)), "and the API reports it");
            h.m_246336_(RegionGuardApi.get().regions().bounds(level, "__global__") == null,
                    "the world default has no box");

            // Inside: not warned, not moved.
            long t = 0;
            at(h, player, 0.5, 0.5);
            MovementTracker.tick(player, t++);
            h.m_277053_(MovementTracker.borderWarned(player), "no warning in the middle");

            // Close to the edge: warned.
            at(h, player, 14.5, 0.5);
            MovementTracker.tick(player, t++);
            h.m_246336_(MovementTracker.borderWarned(player), "warned within 10 blocks of the edge");

            // Past the edge: put back where they stood. x=19.5 first (inside),
            // then a step out.
            at(h, player, 19.5, 0.5);
            MovementTracker.tick(player, t++);
            at(h, player, 20.6, 0.5);
            MovementTracker.tick(player, t++);
            h.m_246336_(Math.abs(player.m_20185_() - (o.m_123341_() + 19.5)) < 0.01,
                    "pushed back to where they stood: x " + (player.m_20185_() - o.m_123341_()));

            // Deep outside: moved to just inside the border.
            at(h, player, 60.5, -45.5);
            MovementTracker.tick(player, t + 100);
            h.m_246336_(b.contains(player.m_20185_(), player.m_20189_())
                            && b.toEdge(player.m_20185_(), player.m_20189_()) >= 1,
                    "someone found outside is moved just inside: "
                            + (player.m_20185_() - o.m_123341_()) + ", " + (player.m_20189_() - o.m_123343_()));
            h.m_277053_(RegionQuery.allows(level, o.m_7918_(30, 2, 0), Flags.TELEPORT_IN, player),
                    "teleports to outside the border are refused");
            h.m_246336_(RegionQuery.allows(level, o.m_7918_(5, 2, 0), Flags.TELEPORT_IN, player),
                    "and allowed inside");
            h.m_277053_(RegionQuery.allows(level, o.m_7918_(30, 2, 0), Flags.SET_HOME, player),
                    "no home outside either");

            // An admin with bypass on walks out and is not stopped.
            at(h, admin, 0.5, 0.5);
            MovementTracker.tick(admin, t++);
            at(h, admin, 30.5, 0.5);
            MovementTracker.tick(admin, t++);
            h.m_246336_(Math.abs(admin.m_20185_() - (o.m_123341_() + 30.5)) < 0.01,
                    "an admin with bypass on is not stopped");
            h.m_246336_(RegionQuery.allows(level, o.m_7918_(30, 2, 0), Flags.TELEPORT_IN, admin),
                    "nor refused a teleport");
        } finally {
            WorldBorders.set(level, null);
            BspCore.setAdminNames(new ArrayList<>(previousAdmins));
            MovementTracker.clearAll();
            player.m_146870_();
            admin.m_146870_();
        }
        h.m_246336_(WorldBorders.of(level) == null, "border removed");
        h.m_177412_();
    }

    /**
     * The optional vanilla wall: switched on here, it matches the border in
     * The Overworld, stays lifted in the Nether, and is lifted again once the
     * border is removed.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void the_overworld_wall_follows_and_other_worlds_stay_unlimited(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        h.m_246336_(level.m_46472_() == Level.f_46428_, "GameTests run in the Overworld");

        boolean wall = RegionGuardConfig.BORDER_VANILLA_WALL.get();
        RegionGuardConfig.BORDER_VANILLA_WALL.set(true);
        try {
            WorldBorders.set(level, new Border(100, -50, 2000));
            h.m_246336_(level.m_6857_().m_61959_() == 2000
                            && level.m_6857_().m_6347_() == 100 && level.m_6857_().m_6345_() == -50,
                    "Minecraft's Overworld border matches: " + level.m_6857_().m_61959_());

            // The Nether is a different level: its border is lifted, not copied.
            ServerLevel nether = level.m_7654_().m_129880_(Level.f_46429_);
            if (nether != null) {
                h.m_246336_(nether.m_6857_().m_61959_() > 10_000_000,
                        "the Nether's Minecraft border is lifted, not copied: "
                                + nether.m_6857_().m_61959_());
            }

            // The global region is there.
            Region global = RegionStore.get(level).global();
            h.m_246336_(global.isGlobal() && RegionStore.get(level).has("__global__"),
                    "the global region exists");
        } finally {
            WorldBorders.set(level, null);
            RegionGuardConfig.BORDER_VANILLA_WALL.set(wall);
        }
        h.m_246336_(level.m_6857_().m_61959_() > 10_000_000, "switching the border off lifts the wall");
        h.m_177412_();
    }

}
