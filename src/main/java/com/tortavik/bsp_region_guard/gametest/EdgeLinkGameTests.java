/*
 * Tests the edge links that join one world's border to a world on another server, along with the
 * border helpers around them. Each test builds shared state: an active RegionMirror over an
 * in-memory backend, a border set through WorldBorders, a network list or links held by EdgeLinks,
 * and positions in MovementTracker. It then drives EdgeLinks, MovementTracker, RegionSync or
 * WorldBorders directly and checks what comes back. drain is called on the mirror after a change
 * and before results are read, so work the change queued is done first. Every test clears that
 * state again in a finally block, because EdgeLinks, MovementTracker, the active mirror and the
 * level's border are shared across tests in the batch.
 */
package com.tortavik.bsp_region_guard.gametest;

import com.tortavik.bsp_region_guard.api.Border;
import com.tortavik.bsp_region_guard.api.EdgeTarget;
import com.tortavik.bsp_region_guard.api.EdgeWorld;
import com.tortavik.bsp_region_guard.api.RegionGuardApi;
import com.tortavik.bsp_region_guard.api.RegionService;
import com.tortavik.bsp_region_guard.api.event.RegionTriggerEvent;
import com.tortavik.bsp_region_guard.api.event.RemoteMessageEvent;
import com.tortavik.bsp_region_guard.compat.BspCore;
import com.tortavik.bsp_region_guard.network.RegionActionPacket;
import com.tortavik.bsp_region_guard.network.RegionSync;
import com.tortavik.bsp_region_guard.protection.EdgeLinks;
import com.tortavik.bsp_region_guard.protection.MovementTracker;
import com.tortavik.bsp_region_guard.protection.WorldBorders;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionStore;
import com.tortavik.bsp_region_guard.storage.MemoryBackend;
import com.tortavik.bsp_region_guard.storage.MirrorBackend;
import com.tortavik.bsp_region_guard.storage.RegionMirror;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Every test names the EMPTY template and the BATCH batch; with the class prefix turned off, the
 * template is looked up by that name as it stands.
 */
@GameTestHolder("bsp_region_guard")
@PrefixGameTestTemplate(false)
public class EdgeLinkGameTests {

    private static final String EMPTY = "empty";
    private static final String BATCH = "border";

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void arrival_is_the_same_fraction_along_and_16_blocks_in(GameTestHelper helper) {
        // Worlds may differ in size, so a crossing is carried to the same
        // fraction along the other world's edge — never onto its corner.
        Border here = new Border(0, 0, 1000);
        // The border of size 1000 centred at 0,0 runs from -500 to 500 on both axes, while the
        // other world's 4000 border runs from -2000 to 2000.
        Border there = new Border(0, 0, 4000);

        // x 510 lies past the east edge at 500 and z -503 past the north edge at -500, so each
        // point maps to exactly one side.
        helper.m_246336_(EdgeLinks.sideCrossed(here, 510, 0) == EdgeLinks.Side.EAST
                && EdgeLinks.sideCrossed(here, 0, -503) == EdgeLinks.Side.NORTH, "the side crossed");

        // Along the east edge the fraction counts from the north end: (-250 - (-500)) / 1000 =
        // 0.25. The x of 500 sits exactly on the edge.
        double f = EdgeLinks.fraction(here, EdgeLinks.Side.EAST, 500, -250);
        helper.m_246336_(Math.abs(f - 0.25) < 1e-9, "a quarter of the way along the east edge, north to south: " + f);

        // On the 4000 border the west edge is at x -2000, so 16 blocks in gives -1984. A quarter
        // along from the north end gives z -2000 + 0.25 × 4000 = -1000.
        double[] at = EdgeLinks.arrival(there, EdgeLinks.Side.WEST, f);
        helper.m_246336_(at[0] == -2000 + 16 && at[1] == -1000,
                "a quarter along the other world's west edge, 16 blocks in: " + at[0] + ", " + at[1]);

        // Even at a corner — 16 blocks in from both edges.
        double[] corner = EdgeLinks.arrival(there, EdgeLinks.Side.NORTH, 0.0);
        // Fraction 0 on the north edge would put x on the west corner at -2000; the expected value
        // shows it is pulled 16 blocks in there too, to -1984, just as z is.
        helper.m_246336_(corner[0] == -2000 + 16 && corner[1] == -2000 + 16,
                "never closer than 16 blocks to a corner either");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void a_link_made_on_the_other_server_works_both_ways(GameTestHelper helper) throws IOException {
        ServerLevel level = helper.m_177100_();
        String dim = level.m_46472_().m_135782_().toString();
        MemoryBackend backend = new MemoryBackend();
        // This server takes part in shared storage as alpha; the backend stays in a local so the
        // test can write other servers' rows straight into it and count the messages sent.
        RegionMirror alpha = RegionMirror.startWith(level.m_7654_(), backend, "alpha");
        RegionMirror.setActive(alpha);
        try {
            alpha.drain();
            // Our own world gets a 2000 border so its edges have something to link.
            WorldBorders.set(level, new Border(0, 0, 2000));

            // Another server's world default, as shared storage holds it.
            Region beta = Region.global(level.m_46472_());
            // A world default carries its border size and its links in the region's type data,
            // under borderSize and edgeLinks, each link stored under the lowercase side name.
            beta.typeData().m_128405_("borderSize", 3000);
            CompoundTag links = new CompoundTag();
            links.m_128359_("west", new EdgeLinks.Place("alpha", dim, EdgeLinks.Side.EAST).serialize());
            beta.typeData().m_128365_("edgeLinks", links);
            // Writing the row straight into the backend plays the part of beta publishing it;
            // refresh then re-reads the network and drain lets alpha's mirror pick the row up.
            backend.upsertRegion(new MirrorBackend.RegionRow(
                    "beta", dim, "__global__", 1, 1L, RegionMirror.serialize(beta), false));
            EdgeLinks.refresh();
            alpha.drain();

            // effective merges links stored here with links other worlds made to us, so beta's
            // west-to-alpha-east link comes back reversed: our east leads to beta's west.
            Map<EdgeLinks.Side, EdgeLinks.Place> mine = EdgeLinks.effective(level);
            helper.m_246336_(new EdgeLinks.Place("beta", dim, EdgeLinks.Side.WEST).equals(mine.get(EdgeLinks.Side.EAST)),
                    "beta's link shows as our east edge: " + mine);

            // the link belongs to beta, so nothing is stored here
            helper.m_246336_(EdgeLinks.own(level).isEmpty(), "but it is beta's, not written here");

            // one link per edge, on either side
            EdgeLinks.Outcome again = EdgeLinks.link(level, EdgeLinks.Side.EAST,
                    new EdgeLinks.Place("beta", dim, EdgeLinks.Side.SOUTH));
            // Our east edge is already taken by beta's link, so linking it again fails even toward
            // a different edge of beta.
            helper.m_246336_(!again.ok() && again.message().contains("already leads"),
                    "one link per edge: " + again.message());
            // Our north edge is free, but beta's west edge is already used by its link to us, so a
            // taken target side is refused as well.
            EdgeLinks.Outcome sameTarget = EdgeLinks.link(level, EdgeLinks.Side.NORTH,
                    new EdgeLinks.Place("beta", dim, EdgeLinks.Side.WEST));
            helper.m_246336_(!sameTarget.ok(),
                    "and one link per edge on the other side too: " + sameTarget.message());

            // With both ends free the link succeeds, and because it is made here it is stored in
            // own.
            EdgeLinks.Outcome north = EdgeLinks.link(level, EdgeLinks.Side.NORTH,
                    new EdgeLinks.Place("beta", dim, EdgeLinks.Side.SOUTH));
            helper.m_246336_(north.ok() && EdgeLinks.own(level).containsKey(EdgeLinks.Side.NORTH),
                    "a new link is written on this server: " + north.message());

            // A world nobody has heard of cannot be pointed at.
            EdgeLinks.Outcome unknown = EdgeLinks.link(level, EdgeLinks.Side.SOUTH,
                    new EdgeLinks.Place("gamma", dim, EdgeLinks.Side.NORTH));
            // gamma appears nowhere in the network read from storage, so the target is rejected.
            helper.m_246336_(!unknown.ok(), "a world nobody has heard of cannot be linked");

            // removing beta's link sends beta a message through the mirror
            int before = backend.messages();
            // EAST is beta's link, not ours, so unlink cannot simply drop it from own; it asks
            // beta through the mirror, and after the drain effective no longer lists it.
            EdgeLinks.Outcome off = EdgeLinks.unlink(level, EdgeLinks.Side.EAST);
            alpha.drain();
            helper.m_246336_(off.ok() && !EdgeLinks.effective(level).containsKey(EdgeLinks.Side.EAST)
                            && backend.messages() > before,
                    "unlinking beta's link asks beta to drop it: " + off.message());
        } finally {
            // Setup is undone: drop the border, forget all links, strip the edgeLinks tag the
            // north link wrote into this level's global region, then detach the mirror.
            WorldBorders.set(level, null);
            EdgeLinks.clearAll();
            RegionStore.get(level).global().typeData().m_128473_("edgeLinks");
            RegionMirror.setActive(null);
        }
        helper.m_177412_();
    }

    // The API lists this server's world and the worlds other servers published
    // to shared storage, each with its border and links.
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void the_api_lists_the_network_s_edge_worlds(GameTestHelper helper) throws IOException {
        ServerLevel level = helper.m_177100_();
        String dim = level.m_46472_().m_135782_().toString();
        MemoryBackend backend = new MemoryBackend();
        RegionMirror alpha = RegionMirror.startWith(level.m_7654_(), backend, "alpha");
        RegionMirror.setActive(alpha);
        // The service is fetched before the try, so the same object is asked again after the
        // mirror is switched off.
        RegionService api = RegionGuardApi.get().regions();
        try {
            alpha.drain();
            // An off-centre border, so the centre the API reports can be told apart from zero.
            WorldBorders.set(level, new Border(100, -50, 2000));

            // Another server's world default, with a different size than ours.
            Region beta = Region.global(level.m_46472_());
            beta.typeData().m_128405_("borderSize", 3000);
            CompoundTag links = new CompoundTag();
            // beta links its west edge to our south edge; the API must report this only under
            // beta, as beta stored it.
            links.m_128359_("west", new EdgeLinks.Place("alpha", dim, EdgeLinks.Side.SOUTH).serialize());
            beta.typeData().m_128365_("edgeLinks", links);
            // Two rows for beta: its default for our dimension, with a border, and its Nether
            // default with neither border nor links, which must be left out of the list.
            backend.upsertRegion(new MirrorBackend.RegionRow(
                    "beta", dim, "__global__", 1, 1L, RegionMirror.serialize(beta), false));
            // beta's Nether default, which has no border and no links
            backend.upsertRegion(new MirrorBackend.RegionRow("beta", "minecraft:the_nether",
                    "__global__", 1, 1L, RegionMirror.serialize(Region.global(Level.f_46429_)), false));

            // and a link of our own
            EdgeLinks.refresh();
            alpha.drain();
            // Our own link, east to beta's north, stored on this server.
            helper.m_246336_(EdgeLinks.link(level, EdgeLinks.Side.EAST,
                    new EdgeLinks.Place("beta", dim, EdgeLinks.Side.NORTH)).ok(), "a link made here");
            alpha.drain();

            List<EdgeWorld> worlds = api.edgeWorlds();
            helper.m_246336_(worlds.size() == 2, "this server's world and beta's, nothing else: " + worlds);
            // Entries come sorted by server name, so alpha is at index 0 and beta at 1.
            EdgeWorld mine = worlds.get(0);
            EdgeWorld theirs = worlds.get(1);

            helper.m_246336_(mine.server().equals("alpha") && mine.dimension().equals(dim),
                    "sorted by server: alpha first: " + worlds);
            helper.m_246336_(mine.border() != null && mine.border().size() == 2000
                            && mine.border().centerX() == 100 && mine.border().centerZ() == -50,
                    "our border: " + mine.border());
            // Unlike effective, edgeWorlds reports each world's links exactly as that world stored
            // them, keyed by lowercase side name, with the target side as a string too.
            helper.m_246336_(mine.links().equals(Map.of("east", new EdgeTarget("beta", dim, "north"))),
                    "our link, once, and beta's link to our south edge is not repeated here: " + mine.links());

            helper.m_246336_(theirs.server().equals("beta") && theirs.dimension().equals(dim)
                            && theirs.border() != null && theirs.border().size() == 3000,
                    "beta's world and border, read from its world default: " + theirs);
            helper.m_246336_(theirs.links().equals(Map.of("west", new EdgeTarget("alpha", dim, "south"))),
                    "beta's link as beta made it, and not our east link reversed: " + theirs.links());

            // Without shared storage there is nothing to union.
            RegionMirror.setActive(null);
            // With no active mirror the list is empty, not even holding this server's own world.
            helper.m_246336_(api.edgeWorlds().isEmpty(), "nothing with shared storage off");
        } finally {
            // The same reset as the other tests, run even if a check above threw, so the border
            // and links do not reach later tests.
            RegionMirror.setActive(null);
            WorldBorders.set(level, null);
            EdgeLinks.clearAll();
            RegionStore.get(level).global().typeData().m_128473_("edgeLinks");
        }
        helper.m_177412_();
    }

    // Crossing a linked edge asks the player once, and TRAVEL hands the move to
    // the teleport mod as a cross-server trigger event.
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void a_linked_edge_asks_once_and_travel_goes_to_bsp_teleport(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        String dim = level.m_46472_().m_135782_().toString();
        // A mock player, moved by setting its position and then calling MovementTracker.tick by
        // hand with a rising tick count.
        ServerPlayer player = TestPlayers.mockServerPlayer(helper);
        MemoryBackend backend = new MemoryBackend();
        RegionMirror alpha = RegionMirror.startWith(level.m_7654_(), backend, "alpha");
        RegionMirror.setActive(alpha);

        // Holds the cross-server trigger the listener sees, so the test can read where TRAVEL sent
        // the player.
        var moved = new AtomicReference<RegionTriggerEvent>();
        var teleportMod = (Consumer<RegionTriggerEvent>) event -> {
            // Only cross-server triggers are taken; every other RegionTriggerEvent passes through
            // untouched.
            if (event.crossServer()) {
                moved.set(event);
                event.setCanceled(true); // the teleport mod takes the move over
            }
        };
        // Registered on the global Forge bus for this test only; finally unregisters the same
        // consumer object.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false,
                RegionTriggerEvent.class, teleportMod);

        // o is the test's origin in absolute coordinates; the border is centred on it, so its
        // edges lie 20 blocks either side of o.
        BlockPos o = helper.m_177449_(BlockPos.f_121853_);
        try {
            alpha.drain();
            WorldBorders.set(level, new Border(o.m_123341_(), o.m_123343_(), 40)); // x -20..+20
            // The other world as the network lists it.
            EdgeLinks.setNetwork(List.of(new EdgeLinks.World("beta", dim, new Border(0, 0, 3000), Map.of())));
            // setNetwork hands EdgeLinks beta's world directly, so linking needs no published row;
            // beta's border is 3000 at 0,0, with edges at ±1500.
            helper.m_246336_(EdgeLinks.link(level, EdgeLinks.Side.EAST,
                    new EdgeLinks.Place("beta", dim, EdgeLinks.Side.WEST)).ok(), "linked");

            // walking up to the edge
            long time = 0;
            // The tracker works from earlier positions: the first tick sets a start well inside,
            // the second stands half a block inside the east edge at o + 20.
            player.m_6034_(o.m_123341_() + 0.5, o.m_123342_() + 2, o.m_123343_() + 0.5);
            MovementTracker.tick(player, time++);
            player.m_6034_(o.m_123341_() + 19.5, o.m_123342_() + 2, o.m_123343_() + 10.5);
            MovementTracker.tick(player, time++);

            // crossing asks, holding the player
            player.m_6034_(o.m_123341_() + 20.7, o.m_123342_() + 2, o.m_123343_() + 10.5);
            // x o + 20.7 is past the east edge, so this tick opens a question and puts the player
            // back at the last position inside, x o + 19.5.
            MovementTracker.tick(player, time++);
            // A nonzero token marks a question waiting for this player; 0 means none.
            int token = EdgeLinks.pendingToken(player);
            helper.m_246336_(token != 0, "the travel question is asked");
            helper.m_246336_(Math.abs(player.m_20185_() - (o.m_123341_() + 19.5)) < 0.01, "and the player is held at the edge");

            // Answering false is STAY, which clears the pending question.
            EdgeLinks.answer(player, token, false);
            // after STAY, stepping past again pushes back and asks nothing on
            // this approach
            player.m_6034_(o.m_123341_() + 20.7, o.m_123342_() + 2, o.m_123343_() + 10.5);
            // The declined approach is remembered: the player is pushed back again, with no new
            // token and no trigger event.
            MovementTracker.tick(player, time++);
            helper.m_246336_(EdgeLinks.pendingToken(player) == 0 && moved.get() == null,
                    "after STAY: pushed back, not asked again on this approach");

            // going back inside and approaching again asks a fresh question
            player.m_6034_(o.m_123341_() + 0.5, o.m_123342_() + 2, o.m_123343_() + 0.5);
            // Returning near the centre ends the approach, so the next crossing asks again with a
            // different token.
            MovementTracker.tick(player, time++);
            player.m_6034_(o.m_123341_() + 19.5, o.m_123342_() + 2, o.m_123343_() + 10.5);
            MovementTracker.tick(player, time++);
            player.m_6034_(o.m_123341_() + 20.7, o.m_123342_() + 2, o.m_123343_() + 10.5);
            MovementTracker.tick(player, time++);
            int second = EdgeLinks.pendingToken(player);
            helper.m_246336_(second != 0 && second != token, "coming back asks again");

            // Answering true is TRAVEL: it raises a RegionTriggerEvent with cause EDGE, which the
            // listener above takes over.
            EdgeLinks.answer(player, second, true);
            alpha.drain();
            RegionTriggerEvent e = moved.get();
            // The player crossed at z o + 10.5 on an edge running from o − 20 to o + 20, so 30.5 /
            // 40 = 0.7625 along it. On beta, x = −1500 + 16 = −1484 and z = −1500 + 0.7625 × 3000
            // = 787.5.
            helper.m_246336_(e != null && e.cause() == RegionTriggerEvent.Cause.EDGE
                            && "beta".equals(e.destinationServer()) && dim.equals(e.destinationWorld()),
                    "TRAVEL hands an EDGE move to the teleport mod");
            // 16 blocks inside the other world's edge, the same fraction along
            helper.m_246336_(e.x() == 16 - 1500.0 && Math.abs(e.z() - 787.5) < 1.0,
                    "arriving 16 blocks inside beta's west edge, the same fraction along: " + e.x() + ", " + e.z());
            // and the other server is told where to look for standing room
            helper.m_246336_(backend.messages() >= 1, "and beta is told where to find standing room for the player");
        } finally {
            // The listener is removed first, so it cannot catch a trigger from another test;
            // tracker positions and pending questions are then cleared.
            MinecraftForge.EVENT_BUS.unregister(teleportMod);
            WorldBorders.set(level, null);
            RegionStore.get(level).global().typeData().m_128473_("edgeLinks");
            EdgeLinks.clearAll();
            MovementTracker.clearAll();
            RegionMirror.setActive(null);
            player.m_146870_();
        }
        helper.m_177412_();
    }

    // A linked edge asks a player standing against the wall, just inside the
    // border, and asks only once.
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void a_linked_edge_asks_from_just_inside_the_wall(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        String dim = level.m_46472_().m_135782_().toString();
        ServerPlayer player = TestPlayers.mockServerPlayer(helper);
        // A second mock player is named as an admin, to show the bypass does not skip the
        // question.
        ServerPlayer admin = TestPlayers.mockServerPlayer(helper);
        // the admin has a bypass, and is asked all the same
        List<? extends String> previousAdmins = BspCore.setAdminNames(List.of(admin.m_36316_().getName()));
        RegionMirror alpha = RegionMirror.startWith(level.m_7654_(), new MemoryBackend(), "alpha");
        RegionMirror.setActive(alpha);
        BlockPos o = helper.m_177449_(BlockPos.f_121853_);
        try {
            alpha.drain();
            // The north edge lies at z o − 20, the one linked below.
            WorldBorders.set(level, new Border(o.m_123341_(), o.m_123343_(), 40)); // z -20..+20
            EdgeLinks.setNetwork(List.of(new EdgeLinks.World("beta", dim, new Border(0, 0, 3000), Map.of())));
            helper.m_246336_(EdgeLinks.link(level, EdgeLinks.Side.NORTH,
                    new EdgeLinks.Place("beta", dim, EdgeLinks.Side.SOUTH)).ok(), "linked");

            long t = 0;
            // Both players go through the same steps on the shared tick counter t, so every check
            // is made once for an ordinary player and once for the admin.
            for (ServerPlayer p : List.of(player, admin)) {
                String who = p == admin ? "admin with bypass" : "player";
                // start near the centre, then walk toward the north edge
                p.m_6034_(o.m_123341_() + 5.5, o.m_123342_() + 2, o.m_123343_() + 0.5);
                MovementTracker.tick(p, t++);
                p.m_6034_(o.m_123341_() + 5.5, o.m_123342_() + 2, o.m_123343_() - 18.5); // 1.5 blocks from the edge
                MovementTracker.tick(p, t++);
                // At z o − 18.5 the player is 1.5 blocks from the north edge at o − 20, not yet
                // close enough to be asked.
                helper.m_246336_(EdgeLinks.pendingToken(p) == 0, who + ": not asked 1.5 blocks away");

                // standing against the wall, just inside the edge
                p.m_6034_(o.m_123341_() + 5.5, o.m_123342_() + 2, o.m_123343_() - 19.7);
                // At z o − 19.7 the player is 0.3 blocks inside, against the wall; the question
                // opens although no edge was crossed, and the position is left as it was.
                MovementTracker.tick(p, t++);
                int token = EdgeLinks.pendingToken(p);
                helper.m_246336_(token != 0, who + ": asked while standing against the wall");
                helper.m_246336_(Math.abs(p.m_20189_() - (o.m_123343_() - 19.7)) < 0.01, who + ": and not moved");

                // and asked once, not every tick
                MovementTracker.tick(p, t++);
                // Another tick with the player still at the wall keeps the same token instead of
                // issuing a fresh one.
                helper.m_246336_(EdgeLinks.pendingToken(p) == token, who + ": asked once, not every tick");
                // Answering STAY clears the question before the next player's turn.
                EdgeLinks.answer(p, token, false);
            }
        } finally {
            BspCore.setAdminNames(new ArrayList<>(previousAdmins));
            WorldBorders.set(level, null);
            RegionStore.get(level).global().typeData().m_128473_("edgeLinks");
            EdgeLinks.clearAll();
            MovementTracker.clearAll();
            RegionMirror.setActive(null);
            player.m_146870_();
            admin.m_146870_();
        }
        helper.m_177412_();
    }

    // The screen shows tag values as plain text, a double keeping its decimal point.
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void the_screen_gets_plain_numbers(GameTestHelper helper) {
        // One tag of each number kind plus a string, each read back through RegionSync.dataText.
        CompoundTag t = new CompoundTag();
        t.m_128347_("x", 0.0);
        t.m_128356_("price", 500L);
        t.m_128405_("size", 100);
        t.m_128359_("name", "spawn");

        // The double must keep its decimal point as 0.0, while the long and the int come back as
        // bare digits.
        helper.m_246336_("0.0".equals(RegionSync.dataText(t.m_128423_("x"))),
                "a double: " + t.m_128423_("x"));
        helper.m_246336_("500".equals(RegionSync.dataText(t.m_128423_("price"))), "a long");
        helper.m_246336_("100".equals(RegionSync.dataText(t.m_128423_("size"))), "an int");
        helper.m_246336_("spawn".equals(RegionSync.dataText(t.m_128423_("name"))), "text unchanged");
        helper.m_177412_();
    }

    // A player arriving from another server over a linked edge is moved onto
    // solid ground with room to stand.
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void an_arriving_traveller_is_put_on_standing_room(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        String dim = level.m_46472_().m_135782_().toString();
        ServerPlayer player = TestPlayers.mockServerPlayer(helper);
        // This server is beta here, the receiving end of the crossing.
        RegionMirror here = RegionMirror.startWith(level.m_7654_(), new MemoryBackend(), "beta");
        RegionMirror.setActive(here);
        // Lay solid ground around the arrival column.
        BlockPos o = helper.m_177449_(new BlockPos(3, 0, 3));
        // A 3×3 patch of stone with two air blocks above, around the arrival column; the original
        // blocks come back in finally.
        Map<BlockPos, BlockState> ground = layGround(level, o.m_123341_(), o.m_123343_(), 1, new HashMap<>());
        try {
            double x = o.m_123341_() + 0.5;
            double z = o.m_123343_() + 0.5;
            // The message arrives as if alpha sent it, of kind edge-arrival; its payload is the
            // player id, destination server, dimension, x and z, joined by semicolons.
            MinecraftForge.EVENT_BUS.post(new RemoteMessageEvent("alpha", "edge-arrival", dim,
                    "__global__", player.m_20148_() + ";beta;" + dim + ";" + x + ";" + z));
            // Once the message is handled, EdgeLinks expects this player id until the player next
            // shows up.
            helper.m_246336_(EdgeLinks.expecting(player.m_20148_()), "the traveller is expected");

            // land deep below the ground
            double landed = level.m_141937_() + 3;
            player.m_6034_(x, landed, z);
            // The first tick with an expected player is what moves them to standing room and ends
            // the expectation.
            MovementTracker.tick(player, 0L);

            BlockPos feet = player.m_20183_();
            // The expectation is spent, and the new y must differ from the landing y.
            helper.m_246336_(!EdgeLinks.expecting(player.m_20148_()) && player.m_20186_() != landed,
                    "moved: y " + player.m_20186_());
            // The feet and head blocks must have no collision, and the block below must hold the
            // player up from above.
            helper.m_246336_(level.m_8055_(feet).m_60812_(level, feet).m_83281_()
                            && level.m_8055_(feet.m_7494_()).m_60812_(level, feet.m_7494_()).m_83281_()
                            && level.m_8055_(feet.m_7495_())
                                    .m_60783_(level, feet.m_7495_(), Direction.UP),
                    "onto solid ground with room to stand");
        } finally {
            EdgeLinks.clearAll();
            MovementTracker.clearAll();
            RegionMirror.setActive(null);
            player.m_146870_();
            // Every block layGround changed is set back to its saved state.
            ground.forEach((p, st) -> level.m_7731_(p, st, 2));
        }
        helper.m_177412_();
    }

    // Arrivals are placed on the world's surface: never in a cave below it, on
    // top of a tree, or in a pool.
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void arrivals_land_on_the_ground_never_in_a_cave(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Heights come from the heightmap that skips leaves, so the tree's top block does not
        // raise the surface read here.
        Heightmap.Types surfaceMap = Heightmap.Types.MOTION_BLOCKING_NO_LEAVES;
        // A stone pillar with a two-block cave inside it.
        BlockState stone = Blocks.f_50069_.m_49966_();
        // Relative column 2,2 gets stone from y 1 to 8, except y 3 and 4, which leaves a two-high
        // air pocket inside the pillar.
        for (int y = 1; y <= 8; y++) {
            helper.m_177252_(new BlockPos(2, y, 2),
                    y != 3 && y != 4 ? stone : Blocks.f_50016_.m_49966_());
        }
        // cap the column
        helper.m_177252_(new BlockPos(2, 9, 2), Blocks.f_50125_.m_49966_());
        // layGround turns the column's top block to stone and clears two blocks above it, so base
        // is the first free block over the pillar.
        BlockPos pillar = helper.m_177449_(new BlockPos(2, 0, 2));
        Map<BlockPos, BlockState> saved = layGround(level, pillar.m_123341_(), pillar.m_123343_(), 1, new HashMap<>());
        BlockPos base = new BlockPos(pillar.m_123341_(),
                level.m_6924_(surfaceMap, pillar.m_123341_(), pillar.m_123343_()), pillar.m_123343_());
        // a small tree on the surface above the pillar
        for (int y = 0; y <= 4; y++) {
            // Five blocks are stacked up from base, four of one kind and a fifth on top, each
            // saved before it is first changed.
            BlockPos p = base.m_6630_(y);
            saved.putIfAbsent(p, level.m_8055_(p));
            level.m_7731_(p, (y < 4 ? Blocks.f_50000_ : Blocks.f_50051_).m_49966_()
                    .m_263224_(LeavesBlock.f_54419_, true), 2);
        }
        try {
            // The search starts at the pocket's height, relative y 3, to show it does not settle
            // in the cave.
            Vec3 spot = WorldBorders.groundSpot(level, null,
                    pillar.m_123341_() + 0.5, pillar.m_123343_() + 0.5,
                    helper.m_177449_(new BlockPos(2, 3, 2)).m_123342_());
            BlockPos feet = BlockPos.m_274446_(spot);

            // The feet must be no lower than one below the surface height at the result, and
            // higher than relative y 10, above the capped pillar.
            helper.m_246336_(feet.m_123342_() >= level.m_6924_(surfaceMap, feet.m_123341_(), feet.m_123343_()) - 1
                            && feet.m_123342_() > helper.m_177449_(new BlockPos(2, 10, 2)).m_123342_(),
                    "on the world's surface, not in the cave below: " + spot);
            // and beside the tree, not on top of it
            helper.m_246336_((feet.m_123341_() != base.m_123341_() || feet.m_123343_() != base.m_123343_())
                            && Math.abs(feet.m_123341_() - base.m_123341_()) <= 12,
                    "beside the tree, not on top of it: " + spot);
        } finally {
            // Restores the pillar column and the tree before the pool checks reuse the level.
            saved.forEach((p, st) -> level.m_7731_(p, st, 2));
        }

        // A pool on the surface: the arrival goes beside it, on dry, solid ground.
        BlockState[] pools = {Blocks.f_49991_.m_49966_(), Blocks.f_49990_.m_49966_()};
        // Two fluids, each in its own column four blocks apart, at relative x 6 and 10, z 6.
        for (int i = 0; i < pools.length; i++) {
            BlockState pool = pools[i];
            BlockPos col = helper.m_177449_(new BlockPos(6 + 4 * i, 0, 6));
            Map<BlockPos, BlockState> pad = layGround(level, col.m_123341_(), col.m_123343_(), 1, new HashMap<>());
            // poolPos is the first free block above the laid stone; the fluid goes there, with its
            // old state saved first.
            BlockPos poolPos = new BlockPos(col.m_123341_(),
                    level.m_6924_(surfaceMap, col.m_123341_(), col.m_123343_()), col.m_123343_());
            pad.putIfAbsent(poolPos, level.m_8055_(poolPos));
            level.m_7731_(poolPos, pool, 2);
            try {
                // Both searches start from the height of relative y 2 in the x 6 column.
                Vec3 spot2 = WorldBorders.groundSpot(level, null,
                        col.m_123341_() + 0.5, col.m_123343_() + 0.5,
                        helper.m_177449_(new BlockPos(6, 2, 6)).m_123342_());
                BlockPos feet = BlockPos.m_274446_(spot2);
                BlockPos below = feet.m_7495_();
                String what = pool.m_60734_().m_49954_().getString();

                // The result must leave the pool's column, stay within 13 blocks on each axis,
                // stand on a block with no fluid and some collision, and keep the feet clear.
                helper.m_246336_(Math.floor(spot2.f_82479_) != col.m_123341_()
                                || Math.floor(spot2.f_82481_) != col.m_123343_(),
                        "not on the " + what + ": " + spot2);
                helper.m_246336_(Math.abs(spot2.f_82479_ - col.m_123341_()) <= 13
                                && Math.abs(spot2.f_82481_ - col.m_123343_()) <= 13,
                        "but close by");
                helper.m_246336_(level.m_8055_(below).m_60819_().m_76178_()
                        && !level.m_8055_(below).m_60812_(level, below).m_83281_()
                        && level.m_8055_(feet).m_60812_(level, feet).m_83281_(),
                        "on dry, solid ground beside the " + what + ": "
                                + level.m_8055_(below));
                helper.m_246336_(feet.m_123342_() >= level.m_6924_(surfaceMap, feet.m_123341_(), feet.m_123343_()) - 1,
                        "on the surface beside the " + what);
            } finally {
                // Each fluid's pad is restored before the next column is laid.
                pad.forEach((p, st) -> level.m_7731_(p, st, 2));
            }
        }
        helper.m_177412_();
    }

    // The Border tab's actions: setting the border, and linking an edge to a
    // world another server published.
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void the_border_tab_sets_the_border_and_links_edges(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        String dim = level.m_46472_().m_135782_().toString();
        ServerPlayer admin = TestPlayers.mockServerPlayer(helper);
        RegionMirror alpha = RegionMirror.startWith(level.m_7654_(), new MemoryBackend(), "alpha");
        RegionMirror.setActive(alpha);
        BlockPos o = helper.m_177449_(BlockPos.f_121853_);
        try {
            alpha.drain();

            // set, with the centre given
            RegionSync.apply(admin, new RegionActionPacket(
                    "border-set", "__global__", "400", o.m_123341_() + " " + o.m_123343_()));
            // border-set takes the size in the third field and the centre as "x z" in the fourth;
            // WorldBorders.of reads back what was stored.
            Border b = WorldBorders.of(level);
            helper.m_246336_(b != null && b.size() == 400 && b.centerX() == o.m_123341_(), "SET from the tab: " + b);

            // link the east edge to a world another server published
            EdgeLinks.setNetwork(List.of(new EdgeLinks.World("beta", dim, new Border(0, 0, 3000), Map.of())));
            // edge-link names our side, then the target as server|dimension|side.
            String linked = RegionSync.apply(admin, new RegionActionPacket(
                    "edge-link", "__global__", "east", "beta|" + dim + "|west"));
            helper.m_246336_(new EdgeLinks.Place("beta", dim, EdgeLinks.Side.WEST)
                    .equals(EdgeLinks.own(level).get(EdgeLinks.Side.EAST)),
                    "picking a world links the edge: " + linked);

            // ...and offers only edges that world still has free
            List<EdgeLinks.Side> free = EdgeLinks.freeSides(level, EdgeLinks.network().get(0));
            // freeSides for beta, the only network entry, drops WEST now that our east leads
            // there, leaving three.
            helper.m_246336_(!free.contains(EdgeLinks.Side.WEST) && free.size() == 3,
                    "and that edge of beta is no longer offered: " + free);

            // edge-unlink needs only the side, and border-off needs no fields at all.
            RegionSync.apply(admin, new RegionActionPacket("edge-unlink", "__global__", "east", ""));
            helper.m_246336_(EdgeLinks.own(level).isEmpty(), "x unlinks it");

            RegionSync.apply(admin, new RegionActionPacket("border-off", "__global__", "", ""));
            helper.m_246336_(WorldBorders.of(level) == null, "and off removes the border");
        } finally {
            WorldBorders.set(level, null);
            RegionStore.get(level).global().typeData().m_128473_("edgeLinks");
            EdgeLinks.clearAll();
            RegionMirror.setActive(null);
            admin.m_146870_();
        }
        helper.m_177412_();
    }

    // Every bordered world reaches the Border tab, wherever it sits in the
    // network, and the network is listed in a fixed order.
    @GameTest(m_177046_ = EMPTY, m_177043_ = BATCH)
    public void every_bordered_world_reaches_the_border_tab_however_many_worlds_there_are(
            GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        List<EdgeLinks.World> worlds = new ArrayList<>();
        // Sixty borderless worlds come first, so the bordered one sits at the very end of the
        // list.
        for (int i = 0; i < 60; i++) worlds.add(new EdgeLinks.World("srv" + i, "mod:dim" + i, null, Map.of()));
        // a bordered world after sixty borderless ones
        worlds.add(new EdgeLinks.World("zz-last", "minecraft:overworld", new Border(0, 0, 3000), Map.of()));
        EdgeLinks.setNetwork(worlds);
        try {
            Map<String, String> data = new LinkedHashMap<>();
            // borderData fills data with the tab's entries; network worlds go under keys starting
            // with net.
            RegionSync.borderData(level, data);

            // There must be exactly one net. key, numbered 1: borderless worlds are skipped and
            // take no number, and the value starts with server, dimension and size separated by |.
            long nets = data.keySet().stream().filter(k -> k.startsWith("net.")).count();
            helper.m_246336_(nets == 1 && data.get("net.1").startsWith("zz-last|minecraft:overworld|3000|"),
                    "only the bordered world is sent, whatever its place: " + data);
            helper.m_246336_(EdgeLinks.network().get(0).server().equals("srv0"),
                    "the network is listed in a fixed order");
        } finally {
            EdgeLinks.clearAll();
        }
        helper.m_177412_();
    }

    /**
     * Makes every column in a square of side 2 × radius + 1 around x0, z0 standable: its top block
     * becomes stone with two air blocks above. A block's state is saved before it is first
     * changed, and putIfAbsent keeps the earliest state, so the returned map (the one passed in)
     * restores the world even when calls overlap.
     */
    private static Map<BlockPos, BlockState> layGround(ServerLevel level, int x0, int z0, int radius,
                                                       Map<BlockPos, BlockState> saved) {
        Heightmap.Types surfaceMap = Heightmap.Types.MOTION_BLOCKING_NO_LEAVES;
        for (int x = x0 - radius; x <= x0 + radius; x++) {
            for (int z = z0 - radius; z <= z0 + radius; z++) {
                // load the chunk before reading its height and editing it
                level.m_6325_(x >> 4, z >> 4);
                // y is the first free height over the column, so y − 1 is its top block.
                int y = level.m_6924_(surfaceMap, x, z);
                BlockPos ground = new BlockPos(x, y - 1, z);
                // stone underfoot, two blocks of air above
                for (int dy = 0; dy <= 2; dy++) {
                    BlockPos p = ground.m_6630_(dy);
                    saved.putIfAbsent(p, level.m_8055_(p));
                    level.m_7731_(p, (dy == 0 ? Blocks.f_50069_ : Blocks.f_50016_).m_49966_(), 2);
                }
            }
        }
        return saved;
    }
}
