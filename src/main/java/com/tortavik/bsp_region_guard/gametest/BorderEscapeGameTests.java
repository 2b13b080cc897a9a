/*
 * Tests the world-border guard in game tests, each run inside withBorder. withBorder sets a
 * 40-block border around the test origin, hands the level, origin and live Border to a Body
 * lambda, and in a finally block clears the border and MovementTracker state and discards the
 * listed players. The tests move players and boats past the edge and tick their connection, post
 * Forge teleport and break events, and break blocks through the level. They then check
 * containment, cancellation or whether the block survived. Admin bypass comes from
 * BspCore.setAdminNames, and the previous list is put back in an outer finally that wraps
 * withBorder.
 */
package com.tortavik.bsp_region_guard.gametest;

import com.tortavik.bsp_region_guard.api.Border;
import com.tortavik.bsp_region_guard.api.Cuboid;
import com.tortavik.bsp_region_guard.command.RegionEdits;
import com.tortavik.bsp_region_guard.compat.BspCore;
import com.tortavik.bsp_region_guard.flag.Flags;
import com.tortavik.bsp_region_guard.protection.MovementTracker;
import com.tortavik.bsp_region_guard.protection.Protection;
import com.tortavik.bsp_region_guard.protection.WorldBorders;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionStore;
import com.tortavik.bsp_region_guard.region.RegionType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.protocol.game.ClientboundMoveVehiclePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Escapes from the world border: on foot, in a boat, by teleport events and
 * by breaking or placing blocks past the edge. Admins with bypass on are
 * left alone.
 */
@GameTestHolder("bsp_region_guard")
@PrefixGameTestTemplate(false)
public class BorderEscapeGameTests {

    /**
     * Template name shared by every test in this class.
     */
    private static final String EMPTY = "empty";
    /**
     * Batch name that groups all the border tests together.
     */
    private static final String BATCH = "border";

    /** The border is 40 blocks, centred on where the test stands, 20 to a side. */
    private interface Body {
        /**
         * Receives the level, the absolute border centre and the Border read back after it was
         * set.
         */
        void run(ServerLevel level, BlockPos origin, Border border);
    }

    /**
     * Cleanup runs even if the body throws, but the closing helper call after the try is reached
     * only when the body returns normally.
     */
    private static void withBorder(
            GameTestHelper h,
            Body body,
            net.minecraft.server.level.ServerPlayer... players) {
        // The origin is the test's relative zero turned into absolute coordinates, so every
        // position below is an offset from each test's own structure.
        ServerLevel level = h.m_177100_();
        // The border is set to 40 around the origin, and removed in `finally`.
        BlockPos o = h.m_177449_(BlockPos.f_121853_);
        // Only X and Z of the centre are passed with the size, so height plays no part in the
        // border and tests may pick any Y.
        RegionEdits.border(level, 40, o.m_123341_(), o.m_123343_());
        try {
            // The Border is read after the edit, so the body checks positions against the border
            // that was just set.
            body.run(level, o, WorldBorders.of(level));
        } finally {
            // This class tests the border: it must be real here and nowhere else.
            WorldBorders.set(level, null);
            // Clearing all tracking keeps state left by this test from carrying into the next one.
            MovementTracker.clearAll();
            // Only the players passed in are discarded; entities a test creates itself, such as
            // boats, must be removed by that test.
            for (net.minecraft.server.level.ServerPlayer p : players) {
                p.m_146870_();
            }
        }
        h.m_177412_();
    }

    /**
     * Gives X and Z relative to the centre to two decimals, so a message shows where the player
     * stood against the 20 half-width; x 25.50 is 5.5 past the edge.
     */
    private static String rel(net.minecraft.server.level.ServerPlayer p, BlockPos o) {
        return String.format("x %.2f, z %.2f",
                p.m_20185_() - o.m_123341_(), p.m_20189_() - o.m_123343_());
    }

    // ───────────────────────── the rule, on foot ─────────────────────────

    /**
     * A player put past the border is brought back inside on the next tick,
     * and stays there.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void a_push_back_from_the_border_sticks_on_the_server(GameTestHelper h) {
        net.minecraft.server.level.ServerPlayer player = TestPlayers.mockServerPlayer(h);
        withBorder(h, (level, o, b) -> {
            // 18.5 from the centre, 20 to a side: inside, just.
            player.m_6034_(o.m_123341_() + 18.5, o.m_123342_() + 2, o.m_123343_() + 0.5);
            player.f_8906_.m_9933_();
            // 18.5 is under the 20 half-width, so this must hold before the jump out.
            h.m_246336_(b.contains(player.m_20185_(), player.m_20189_()),
                    "starts inside: " + rel(player, o));

            // Put them outside directly, as another mod might.
            player.f_8906_.m_9774_(
                    o.m_123341_() + 25.5, o.m_123342_() + 2, o.m_123343_() + 0.5,
                    player.m_146908_(), player.m_146909_());
            // x 25.5 is 5.5 past the edge; if the direct placement had been refused, the pull-back
            // below would never be exercised, so this is checked first.
            h.m_277053_(b.contains(player.m_20185_(), player.m_20189_()),
                    "the mod put them outside: " + rel(player, o));

            // The next tick brings them back inside, and they stay there.
            player.f_8906_.m_9933_();
            h.m_246336_(b.contains(player.m_20185_(), player.m_20189_()),
                    "back inside after one tick and it stays: " + rel(player, o));
            // A second tick shows that the pull-back holds and the player is not moved out again.
            player.f_8906_.m_9933_();
            h.m_246336_(b.contains(player.m_20185_(), player.m_20189_()),
                    "still inside a tick later: " + rel(player, o));
        }, player);
    }

    // ───────────────────────────── in a boat ─────────────────────────────

    /**
     * A boat moved past the border is put back inside with its rider, the
     * driver is sent the boat's position, and getting out past the edge puts
     * the player back inside on foot.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void a_boat_pushed_at_the_border_is_reset_in_the_drivers_game_and_getting_out_stays_inside(GameTestHelper h) {
        net.minecraft.server.level.ServerPlayer player = TestPlayers.mockServerPlayer(h);
        // Boats are collected outside the lambda so they can be discarded once withBorder returns,
        // since its cleanup only knows about players.
        List<Boat> boats = new ArrayList<>();
        withBorder(h, (level, o, b) -> {
            Boat boat = EntityType.f_20552_.m_20615_(level);
            boats.add(boat);
            boat.m_6034_(o.m_123341_() + 18.5, o.m_123342_() + 2, o.m_123343_() + 0.5);
            level.m_7967_(boat);
            // Mounting must succeed, or the rider checks below would be testing a player on foot.
            h.m_246336_(player.m_7998_(boat, true), "the player gets in");
            player.f_8906_.m_9933_();
            // Drop the packets sent so far.
            TestPlayers.sentPackets(player);

            // One tick: outside by 0.8, the same overshoot as on foot.
            boat.m_19890_(o.m_123341_() + 20.8, boat.m_20186_(), o.m_123343_() + 0.5,
                    boat.m_146908_(), boat.m_146909_());
            // Move the rider along with the boat, then let the server tick.
            boat.m_7332_(player);
            // The boat now sits at x 20.8, 0.8 past the 20 edge; this tick is the one in which it
            // must be brought back.
            player.f_8906_.m_9933_();

            h.m_246336_(b.contains(boat.m_20185_(), boat.m_20189_()),
                    "the boat is put back inside: "
                            + String.format("x %.2f", boat.m_20185_() - o.m_123341_()));
            // The boat is returned with the player still riding it, not with the player thrown
            // off.
            h.m_246336_(player.m_20202_() == boat, "the rider stays in it");
            // As the earlier call shows, sentPackets hands back the packets sent so far and drops
            // them, so only packets from this tick are searched for a vehicle-move packet.
            boolean reset = TestPlayers.sentPackets(player).stream()
                    .anyMatch(p -> p instanceof net.minecraft.network.protocol.game.ClientboundMoveVehiclePacket);
            h.m_246336_(reset,
                    "the driver's game is told where the boat is (before the fix it kept the boat outside)");

            // Getting out past the edge: on foot they are put back inside too.
            player.m_8127_();
            // At 21.6 the player is 1.6 past the edge and no longer riding, so the on-foot rule
            // must bring them back.
            player.m_6034_(o.m_123341_() + 21.6, player.m_20186_(), o.m_123343_() + 0.5);
            player.f_8906_.m_9933_();
            h.m_246336_(b.contains(player.m_20185_(), player.m_20189_()),
                    "on foot, back inside: " + rel(player, o));
            player.f_8906_.m_9933_();
            h.m_246336_(b.contains(player.m_20185_(), player.m_20189_()),
                    "and it stays: " + rel(player, o));
        }, player);
        // Runs after withBorder returns, removing the boat this test spawned.
        boats.forEach(Entity::m_146870_);
    }

    // ────────────────────── teleports: not one route ──────────────────────

    /**
     * Teleport events that would land past the border are cancelled, whatever
     * kind of teleport event they are, except /tp, which is left to the
     * border's tick. An admin with bypass on is not refused.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void teleports_that_would_land_past_the_border_are_refused(GameTestHelper h) {
        net.minecraft.server.level.ServerPlayer player = TestPlayers.mockServerPlayer(h);
        net.minecraft.server.level.ServerPlayer admin = TestPlayers.mockServerPlayer(h);
        // setAdminNames returns the previous list for the finally to restore; only the admin's
        // profile name is listed, so the other player has no bypass.
        List<? extends String> previousAdmins = BspCore.setAdminNames(List.of(admin.m_36316_().getName()));
        try {
            withBorder(h, (level, o, b) -> {
                player.m_6034_(o.m_123341_() + 17.5, o.m_123342_() + 2, o.m_123343_() + 0.5);
                // Both start at 17.5, inside the 20 half-width.
                admin.m_6034_(o.m_123341_() + 17.5, o.m_123342_() + 2, o.m_123343_() + 0.5);

                // Past the edge: refused.
                EntityTeleportEvent out = new EntityTeleportEvent(player,
                        o.m_123341_() + 24.5, o.m_123342_() + 2, o.m_123343_() + 0.5);
                // Posting runs the listeners before returning, so isCanceled shows the guard's
                // decision straight away.
                MinecraftForge.EVENT_BUS.post(out);
                // The target at 24.5 is 4.5 past the edge.
                h.m_246336_(out.isCanceled(), "a short-range teleport past the edge is refused");

                // Inside: goes ahead.
                EntityTeleportEvent in = new EntityTeleportEvent(player,
                        o.m_123341_() + 12.5, o.m_123342_() + 2, o.m_123343_() + 0.5);
                MinecraftForge.EVENT_BUS.post(in);
                // 12.5 is well inside, so this event must be left uncancelled.
                h.m_277053_(in.isCanceled(), "one that stays inside goes ahead");

                // The same rule for another kind of teleport event: chorus fruit.
                EntityTeleportEvent.ChorusFruit chorus = new EntityTeleportEvent.ChorusFruit(player,
                        o.m_123341_() + 0.5, o.m_123342_() + 2, o.m_123343_() - 27.5);
                // This target lies 27.5 out along Z, so the border is checked on Z as well as X.
                MinecraftForge.EVENT_BUS.post(chorus);
                h.m_246336_(chorus.isCanceled(), "the rule covers every kind of teleport event (chorus fruit here)");
                // /tp is not refused here: its event doesn't say which world it
                // lands in, so the border's tick deals with it.
                EntityTeleportEvent.TeleportCommand tp = new EntityTeleportEvent.TeleportCommand(player,
                        o.m_123341_() + 24.5, o.m_123342_() + 2, o.m_123343_() + 0.5);
                MinecraftForge.EVENT_BUS.post(tp);
                h.m_277053_(tp.isCanceled(),
                        "/tp is left to the border's tick: its event doesn't say which world it lands in");

                // Bypass: an admin is not refused.
                EntityTeleportEvent byAdmin = new EntityTeleportEvent(admin,
                        o.m_123341_() + 24.5, o.m_123342_() + 2, o.m_123343_() + 0.5);
                MinecraftForge.EVENT_BUS.post(byAdmin);
                // Same target at 24.5 as the refused event, so only the bypass makes the
                // difference.
                h.m_277053_(byAdmin.isCanceled(), "an admin with bypass on may");
            }, player, admin);
        } finally {
            // A copy of the saved list is passed back, so whoever held bypass before this test
            // holds it again.
            BspCore.setAdminNames(new ArrayList<>(previousAdmins));
        }
    }

    // ─────────────────────────── breaking outside ───────────────────────────

    /**
     * Blocks past the border can be neither broken nor placed by a player,
     * whether through a break event or by breaking through the level as a
     * hammer does for its extra blocks. Admins with bypass on and breaks with
     * no player behind them are left alone.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void nothing_past_the_border_can_be_broken_by_any_tool(GameTestHelper h) {
        net.minecraft.server.level.ServerPlayer player = TestPlayers.mockServerPlayer(h);
        net.minecraft.server.level.ServerPlayer admin = TestPlayers.mockServerPlayer(h);
        List<? extends String> previousAdmins = BspCore.setAdminNames(List.of(admin.m_36316_().getName()));
        // The store is fetched before withBorder so the finally can remove the test region even if
        // the body fails.
        RegionStore store = RegionStore.get(h.m_177100_());
        try {
            withBorder(h, (level, o, b) -> {
                player.m_6034_(o.m_123341_() + 18.5, o.m_123342_() + 2, o.m_123343_() + 0.5);
                // X 22-23 is past the edge; X 18 is inside it.
                BlockPos past = o.m_7918_(22, 1, 0), past2 = o.m_7918_(23, 1, 0);
                BlockPos near = o.m_7918_(18, 1, 0);
                // Two blocks past the edge are needed: the player's refused break must leave one
                // standing while the admin breaks the other for real.
                level.m_46597_(past, Blocks.f_50069_.m_49966_());
                level.m_46597_(past2, Blocks.f_50069_.m_49966_());
                level.m_46597_(near, Blocks.f_50069_.m_49966_());

                BlockEvent.BreakEvent gadget = new BlockEvent.BreakEvent(level, past,
                        level.m_8055_(past), player);
                // A break event posted with the player as breaker, checked for cancellation like
                // the teleports.
                MinecraftForge.EVENT_BUS.post(gadget);
                h.m_246336_(gadget.isCanceled(), "a block past the edge cannot be broken (Mining Gadget)");

                BlockEvent.BreakEvent inside = new BlockEvent.BreakEvent(level, near,
                        level.m_8055_(near), player);
                MinecraftForge.EVENT_BUS.post(inside);
                h.m_277053_(inside.isCanceled(), "one inside can");

                // Placement is asked through Protection.mayPlayer with the BLOCK_PLACE flag
                // instead of an event; false means refused.
                h.m_277053_(Protection.mayPlayer(level, past, Flags.BLOCK_PLACE, player),
                        "nor can anything be placed past it");

                BlockEvent.BreakEvent byAdmin = new BlockEvent.BreakEvent(level, past,
                        level.m_8055_(past), admin);
                MinecraftForge.EVENT_BUS.post(byAdmin);
                // The same past-edge block as the refused event, so only the bypass differs.
                h.m_277053_(byAdmin.isCanceled(), "an admin with bypass on may");

                // Breaking through the level with the player as the breaker, as a
                // hammer does for its extra blocks.
                h.m_277053_(level.m_46953_(past, false, player),
                        "a hammer's extra block past the edge is refused");
                // The refused break must leave the block in place, not just report failure.
                h.m_246336_(level.m_8055_(past).m_60713_(Blocks.f_50069_),
                        "and the block is still there");
                // past2 is used because past must still be standing from the check above.
                h.m_246336_(level.m_46953_(past2, false, admin), "an admin's hammer may");
                h.m_246336_(level.m_46953_(near, false, player), "inside, with no region, it breaks");

                // Inside the border but in a protected region: the region refuses.
                Region r = new Region("be_hammer", level.m_46472_(),
                        Cuboid.of(o.m_7918_(2, 1, 2), o.m_7918_(6, 4, 6)), RegionType.PROTECTED);
                // The region spans offsets 2 to 6 on X and Z and 1 to 4 on Y, well inside the
                // border, so any refusal in it comes from the region.
                store.add(r);
                // 4, 2, 4 lies inside that cuboid.
                BlockPos claimed = o.m_7918_(4, 2, 4);
                level.m_46597_(claimed, Blocks.f_50069_.m_49966_());
                h.m_277053_(level.m_46953_(claimed, false, player),
                        "a hammer's extra block in a protected region is refused");
                h.m_246336_(level.m_8055_(claimed).m_60713_(Blocks.f_50069_), "and stays");
                // The same block, with nobody behind the breaking: left alone.
                h.m_246336_(level.m_46953_(claimed, false, null),
                        "breaks with no player behind them are left alone");
            }, player, admin);
        } finally {
            // Level and origin are looked up again because the lambda's values are out of scope
            // here; all four test positions are set back whatever the body reached.
            ServerLevel level = h.m_177100_();
            BlockPos o = h.m_177449_(BlockPos.f_121853_);
            for (BlockPos p : new BlockPos[]{
                    o.m_7918_(22, 1, 0), o.m_7918_(23, 1, 0), o.m_7918_(18, 1, 0),
                    o.m_7918_(4, 2, 4)}) {
                level.m_46597_(p, Blocks.f_50016_.m_49966_());
            }
            // Removed by the same id it was added under.
            store.remove("be_hammer");
            BspCore.setAdminNames(new ArrayList<>(previousAdmins));
        }
    }
}
