/*
 * Exercises the region-guard API from the server thread the way another mod would, one test per
 * service and then the admin rules. Each test runs in a freshly started game from StartedGame and
 * builds its regions through the box and spec helpers. Admin edits are chained by passing each
 * Result's version into the next call, because a version that doesn't match is refused as stale.
 * Event tests attach listeners at HIGH priority that record into heard and cancel any event class
 * put in cancel, and every listener is taken off the bus after each test. Mirror tests pair
 * RegionMirror with a MemoryBackend and always deactivate and close it in finally.
 */
package com.tortavik.bsp_region_guard.api;

import static org.junit.jupiter.api.Assertions.*;

import com.tortavik.bsp_core.api.BspBank;
import com.tortavik.bsp_region_guard.StartedGame;
import com.tortavik.bsp_region_guard.api.RegionAdmin.NewRegion;
import com.tortavik.bsp_region_guard.api.RegionAdmin.Result;
import com.tortavik.bsp_region_guard.api.RegionView.Fill;
import com.tortavik.bsp_region_guard.api.event.*;
import com.tortavik.bsp_region_guard.flag.Flags;
import com.tortavik.bsp_region_guard.flag.State;
import com.tortavik.bsp_region_guard.flag.StateFlag;
import com.tortavik.bsp_region_guard.storage.MemoryBackend;
import com.tortavik.bsp_region_guard.storage.RegionMirror;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The API as another mod calls it on the server thread, one test per service, then the admin rules. */
class RegionGuardApiTest extends StartedGame {
    /**
     * One API handle and its admin service serve every test. The point in lies inside box's bounds
     * (0..9, 60..70, 0..9), so queries there see the boxed region.
     */
    final RegionGuardApi api = RegionGuardApi.get();
    final RegionAdmin admin = api.admin();
    final BlockPos in = new BlockPos(1, 64, 1);

    /**
     * This is the level every test edits and queries, and the region service test reads its
     * dimension back as minecraft:overworld.
     */
    ServerLevel lv() {
        return game.server.m_129783_();
    }

    /**
     * Creates a protected region of 10 by 11 by 10 blocks at the origin corner, made as "mod".
     * Callers keep the returned version to quote in later edits of it.
     */
    Result box(String id, int priority) {
        return admin.create(lv(), NewRegion.protectedRegion(id, new Cuboid(0, 60, 0, 9, 70, 9), priority), "mod");
    }

    /**
     * Builds a region of any type on the box 40..49, 60..70, 40..49, clear of box's, which holds
     * 10 × 11 × 10 = 1100 blocks, the count a mine reset reports. Going by the open-area test,
     * cost is the cost per block, and 3 and 10 are the minimum and maximum size. The trailing 60
     * fits the mine test's expectation of over 55 seconds to the first reset.
     */
    static NewRegion spec(String id, String type, long price, long cost, List<Fill> fill) {
        return new NewRegion(id, new Cuboid(40, 60, 40, 49, 70, 49), type, 0, null, null, price, cost, 3, 10, fill, 60);
    }

    @Test
    void entryPointServerIdAndPublish() {
        assertEquals(11, RegionGuardApi.API_VERSION);
        assertEquals("1.0.0", api.modVersion());
        assertEquals("server-1", api.serverId());
        // With no mirror active, the server id is server-1 and publish answers false.
        assertFalse(api.publish("note", "minecraft:overworld", "spawn", "hi"));
        admin.border(lv(), 0, "mod", new Border(0, 0, 200));
        MemoryBackend backend = new MemoryBackend();
        RegionMirror mirror = RegionMirror.startWith(game.server, backend, "alpha");
        RegionMirror.setActive(mirror);
        try {
            assertEquals("alpha", api.serverId());
            assertEquals(List.of(new EdgeWorld("alpha", "minecraft:overworld", new Border(0, 0, 200), Map.of())), api.regions().edgeWorlds());
            // Once alpha is active, the server id and the edge world list come from it, and the
            // edge world carries the border set earlier. drain pushes the published message into
            // the backend, where fetchMessagesAfter reads it back.
            assertTrue(api.publish("note", "minecraft:overworld", "spawn", "hi"));
            mirror.drain();
            var sent = backend.fetchMessagesAfter(0, 10).get(0);
            assertEquals(List.of("alpha", "note", "spawn", "hi"), List.of(sent.source(), sent.kind(), sent.regionId(), sent.payload()));
        } finally {
            RegionMirror.setActive(null);
            mirror.close();
        }
    }

    @Test
    void regionServiceReadsWhatTheModHolds() {
        RegionService rs = api.regions();
        int v = box("spawn", 5).version();
        // Query order and listing order differ: at a point, spawn comes before __global__, while
        // all lists __global__ first.
        assertEquals(List.of("spawn", "__global__"), rs.regionIdsAt(lv(), in));
        assertEquals(new Cuboid(0, 60, 0, 9, 70, 9), rs.bounds(lv(), "spawn"));
        assertNull(rs.bounds(lv(), "nowhere"));
        assertEquals(List.of("__global__", "spawn"), rs.all(lv()).stream().map(RegionView::id).toList());
        assertEquals(5, rs.view(lv(), "spawn").priority());
        assertEquals("minecraft:overworld", rs.world(lv()).dimension());
        assertNull(rs.border(lv()));
        assertTrue(rs.edgeWorlds().isEmpty());
        // A player who neither owns nor has joined spawn is refused BUILD inside it.
        assertFalse(rs.allows(lv(), in, Flags.BUILD, player));
        // A flag of another mod: registered, listed, set by name and read back.
        StateFlag gate = rs.registerFlag(new StateFlag("api-gate", State.ALLOW, false, null));
        assertTrue(rs.flags().stream().anyMatch(f -> f.name().equals("api-gate") && f.def().equals("allow")));
        assertTrue(admin.setFlag(lv(), "spawn", v, "mod", "api-gate", "deny", null).ok());
        assertEquals(State.DENY, rs.value(lv(), in, gate));
        assertEquals("deny", rs.view(lv(), "spawn").flags().get("api-gate"));
        assertFalse(rs.allows(lv(), in, gate, player));
        // An exemption is asked on each check. This one lifts only gate, and only for this player,
        // so BUILD stays refused. Outside spawn, at 20,64,20, gate falls back to its ALLOW default
        // even when no player is given.
        rs.addExemption((level, pos, flag, who) -> flag == gate && who == player);
        assertTrue(rs.allows(lv(), in, gate, player));
        assertFalse(rs.allows(lv(), in, Flags.BUILD, player), "the exemption lifts its own rule only");
        assertTrue(rs.allows(lv(), new BlockPos(20, 64, 20), gate, null));
    }

    @Test
    void claimServiceQuotesBuysEnlargesAndAbandons() {
        ClaimService cs = api.claims();
        // Plots are refused in the world until the world default's plots-in-pvp is set to allow,
        // passing the default's version 0.
        assertFalse(cs.claimsAllowedIn(lv()));
        assertTrue(admin.plotsInPvp(lv(), 0, "mod", "allow").ok());
        assertTrue(cs.claimsAllowedIn(lv()));
        admin.create(lv(), spec("lot", "plot_for_sale", 100, 0, List.of()), "mod");
        admin.create(lv(), new NewRegion("field", new Cuboid(60, 60, 60, 99, 70, 99), "open_for_buying", 0, null, null, 0, 2, 3, 10, List.of(), 0), "mod");
        assertEquals(List.of("lot"), cs.plotsForSale(lv()).stream().map(ClaimService.Listing::id).toList());
        var field = cs.openAreas(lv()).get(0);
        assertEquals(List.of("field", 2L, 3, 10, true), List.of(field.id(), field.costPerBlock(), field.minSize(), field.maxSize(), field.open()));
        assertTrue(cs.listedAt(lv(), BlockPos.f_121853_, "lot"));
        assertFalse(cs.paysInCoins());
        assertEquals("100 pieces", cs.priceText(lv(), "lot", 100));
        assertEquals(3, cs.claimLimit(player));
        assertEquals(100, cs.quotePlot(player, "lot").price());
        BspBank.credit(game.server, player.getUUID(), 1000, "test", "test", ok -> {});
        game.tick();
        StringBuilder answers = new StringBuilder();
        cs.purchasePlot(player, "lot", r -> answers.append(r.ok()).append(r.claimId()).append(';'));
        Cuboid ground = new Cuboid(60, 60, 60, 64, 70, 64);
        // Open-area prices follow the ground area, not the volume: 60..64 on x and z is 5 × 5 = 25
        // blocks at 2 each, which comes to 50.
        assertEquals(50, cs.quoteOpen(player, "field", ground).price());
        // Purchases answer through their callbacks, so ticks run between the calls and before the
        // answers are read.
        game.tick(2);
        cs.purchaseOpen(player, "field", ground, r -> answers.append(r.ok()).append(r.claimId()).append(';'));
        game.tick(2);
        // Widening x to 60..66 makes 7 × 5 = 35 blocks, 10 more than the 25 already owned, so the
        // enlargement costs 10 × 2 = 20.
        cs.enlarge(player, "field-tester-1", new Cuboid(60, 60, 60, 66, 70, 64), r -> answers.append(r.ok()).append(r.price()).append(';'));
        game.tick(2);
        assertEquals("truelot;truefield-tester-1;true20;", answers.toString());
        // Taking 100 for lot, 50 for field-tester-1 and 20 for the enlargement from 1000 leaves
        // 830.
        assertEquals(830, BspBank.balance(game.server, player.getUUID()));
        assertEquals(List.of("lot", "field-tester-1"), cs.claimsOf(lv(), player.getUUID()));
        assertEquals(7, api.regions().bounds(lv(), "field-tester-1").sizeX());
        // The two typed corners at 61,64,61 and 70,64,70 make the selection, and it overlaps both
        // the open area and the claim cut from it.
        for (String l : new String[] {"move 61 64 61", "/rg pos1", "move 70 64 70", "/rg pos2"}) run(l);
        Cuboid sel = cs.selection(player);
        assertEquals(new Cuboid(61, 64, 61, 70, 64, 70), sel);
        assertEquals(List.of("field", "field-tester-1"), cs.claimsNear(lv(), sel).stream().map(ClaimService.Nearby::id).toList());
        var gaveUp = cs.abandon(player, "lot");
        assertTrue(gaveUp.ok());
        // Abandoning lot refunds half of its price of 100, which is 50, and lifts the balance from
        // 830 to 880 once ticked.
        assertEquals(50, gaveUp.price());
        game.tick(2);
        assertEquals(List.of("field-tester-1"), cs.claimsOf(lv(), player.getUUID()));
        assertEquals(880, BspBank.balance(game.server, player.getUUID()));
    }

    @Test
    void mineServiceAndTheMineEdits() {
        MineService ms = api.mines();
        // Fill shares count in tenths of a percent: 1000 is the whole mix, just as the refused
        // share of 10 reads 1.0%.
        int v = admin.create(lv(), spec("pit", "mine", 0, 0, List.of(new Fill("minecraft:stone", 1000))), "mod").version();
        box("spawn", 1);
        assertTrue(ms.isMine(lv(), "pit"));
        assertFalse(ms.isMine(lv(), "spawn"));
        // A region that isn't a mine answers -1 seconds to reset.
        assertEquals(-1, ms.secondsToReset(lv(), "spawn"));
        assertTrue(ms.secondsToReset(lv(), "pit") > 55);
        // Each mine edit returns the next version, which the following edit must quote.
        v = admin.mineFill(lv(), "pit", v, "mod", List.of(new Fill("minecraft:iron_ore", 1000)), null).version();
        v = admin.mineInterval(lv(), "pit", v, "mod", 300).version();
        assertTrue(ms.secondsToReset(lv(), "pit") > 295);
        v = admin.mineSpawn(lv(), "pit", v, "mod", new RegionView.Location("", 45, 80, 45, 0, 0)).version();
        assertEquals(Optional.of(new MineSpot("minecraft:overworld", 45, 80, 45, 0, 0)), ms.spawn(lv(), "pit"));
        v = admin.mineBackWarp(lv(), "pit", v, "mod", "spawn").version();
        assertEquals("spawn", ms.backWarp(lv(), "pit"));
        assertEquals("", ms.backWarp(lv(), "spawn"));
        // A shell of 2 grows every side of the mine by two blocks: 40..49 becomes 38..51, and
        // 60..70 becomes 58..72.
        Result shell = admin.mineShell(lv(), "pit", v, "mod", 2);
        assertTrue(shell.ok(), shell.message());
        assertEquals("pit_shell", api.regions().view(lv(), "pit").mine().shellId());
        assertEquals(new Cuboid(38, 58, 38, 51, 72, 51), api.regions().bounds(lv(), "pit_shell"));
        // Standing at 45,65,45 inside pit, the player is held by it. The reset then lifts them to
        // the mine spawn's height of 80 and reports 1100 blocks.
        player.m_6021_(45, 65, 45);
        assertEquals(Optional.of("pit"), ms.mineHolding(player));
        assertEquals("pit is resetting (1100 blocks).", ms.reset(lv(), "pit"));
        assertEquals(80, player.m_20186_());
        // Five ticks run before a block inside the mine is checked for the refill.
        game.tick(5);
        assertTrue(lv().m_8055_(new BlockPos(45, 65, 45)).m_60713_(Blocks.f_49996_));
        assertTrue(admin.resetMine(lv(), "pit", "mod").ok());
        // resetMine is refused for a region that isn't a mine.
        assertFalse(admin.resetMine(lv(), "spawn", "mod").ok());
        assertEquals("No region named 'gone'.", ms.reset(lv(), "gone"));
    }

    @Test
    void adminEditsAreSeenThroughTheViews() {
        RegionService rs = api.regions();
        box("outer", 1);
        admin.create(lv(), NewRegion.protectedRegion("hub", new Cuboid(0, 60, 0, 9, 70, 9), 5), "mod");
        UUID friend = UUID.randomUUID();
        List<Result> steps = new ArrayList<>();
        // v holds the latest version in an array so that the lambda can update it. The then
        // function records each Result, carries its version forward and returns a fresh view of
        // the region it names.
        int[] v = {1};
        Function<Result, RegionView> then = r -> {
            steps.add(r);
            v[0] = r.version();
            return rs.view(lv(), r.regionId());
        };
        assertEquals("Hub Town", then.apply(admin.setName(lv(), "hub", v[0], "mod", "Hub Town")).name());
        assertEquals(7, then.apply(admin.setPriority(lv(), "hub", v[0], "mod", 7)).priority());
        assertEquals("outer", then.apply(admin.setParent(lv(), "hub", v[0], "mod", "outer")).parentId());
        // redefine replaces the bounds outright, here widening hub from 0..9 to 0..12 on both x
        // and z.
        assertEquals(new Cuboid(0, 60, 0, 12, 70, 12), then.apply(admin.redefine(lv(), "hub", v[0], "mod", new Cuboid(0, 60, 0, 12, 70, 12))).bounds());
        assertEquals("hello", then.apply(admin.setFlag(lv(), "hub", v[0], "mod", "greeting", "hello", null)).flags().get("greeting"));
        assertEquals(List.of("Tester"), then.apply(admin.addOwner(lv(), "hub", v[0], "mod", player.getUUID())).owners().stream().map(RegionView.Person::name).toList());
        assertEquals(1, then.apply(admin.addMember(lv(), "hub", v[0], "mod", friend)).members().size());
        assertTrue(then.apply(admin.removeMember(lv(), "hub", v[0], "mod", friend)).members().isEmpty());
        assertTrue(then.apply(admin.removeOwner(lv(), "hub", v[0], "mod", player.getUUID())).owners().isEmpty());
        // A trigger line gives a world, coordinates and a message. The short world name comes back
        // as minecraft:overworld and the x comes back as 100.0.
        var trigger = then.apply(admin.addTrigger(lv(), "hub", v[0], "mod", "enter", "overworld 100 65 100 Welcome")).triggers().get(0);
        assertEquals(List.of("enter", "minecraft:overworld", 100.0, "Welcome"), List.of(trigger.cause(), trigger.world(), trigger.x(), trigger.message()));
        // Triggers are removed by a 1-based position, and here that is the only one.
        assertTrue(then.apply(admin.removeTrigger(lv(), "hub", v[0], "mod", 1)).triggers().isEmpty());
        // Renaming to "Gate " gives the id gate, which is used from here on, and hub no longer
        // resolves.
        assertNotNull(then.apply(admin.rename(lv(), "hub", v[0], "mod", "Gate ")));
        assertNull(rs.view(lv(), "hub"));
        // The world default's edits, then the claim terms that need plots allowed.
        Result pvp = admin.plotsInPvp(lv(), 0, "mod", "allow");
        assertEquals("allow", rs.view(lv(), "__global__").world().plotsInPvp());
        assertTrue(rs.world(lv()).plotsAllowed());
        // The world default keeps its own version, so border quotes the one that plotsInPvp
        // returned.
        assertTrue(admin.border(lv(), pvp.version(), "mod", new Border(0, 0, 200)).ok());
        assertEquals(new Border(0, 0, 200), rs.border(lv()));
        assertEquals("plot_for_sale", then.apply(admin.sale(lv(), "gate", v[0], "mod", 100)).type());
        assertEquals("gold", then.apply(admin.coinTier(lv(), "gate", v[0], "mod", "gold")).claim().coinTier());
        assertEquals(2, then.apply(admin.plotLimit(lv(), "gate", v[0], "mod", 2)).plotLimit());
        // The look string is normalised on save, so its fourth part, 1, comes back as 1.0.
        assertEquals("arrow;#FFD23A;1.5;1.0;3", then.apply(admin.look(lv(), "gate", v[0], "mod", "arrow;#FFD23A;1.5;1;3")).claim().look());
        assertEquals(List.of("build"), then.apply(admin.buyerFlags(lv(), "gate", v[0], "mod", List.of("build"))).claim().buyerFlags());
        // The list name " Members " is trimmed and lowered to members.
        assertEquals("deny", then.apply(admin.setFlag(lv(), "gate", v[0], "mod", "build", "deny", " Members ")).lists().get("members").get("build"));
        assertEquals("protected", then.apply(admin.setType(lv(), "gate", v[0], "mod", "protected")).type());
        var open = then.apply(admin.open(lv(), "gate", v[0], "mod", 5, 2, 6));
        assertEquals(List.of("open_for_buying", 5L, 2, 6), List.of(open.type(), open.claim().costPerBlock(), open.claim().minSize(), open.claim().maxSize()));
        // Every recorded edit must have succeeded and raised the version: the first above the
        // starting 1, and each later one above the one before it.
        for (int i = 0; i < steps.size(); i++) {
            assertTrue(steps.get(i).ok(), steps.get(i).message());
            assertTrue(steps.get(i).version() > (i == 0 ? 1 : steps.get(i - 1).version()), steps.get(i).message());
        }
        Result removed = admin.remove(lv(), "gate", v[0], "mod");
        assertTrue(removed.ok());
        assertNull(rs.view(lv(), "gate"));
        assertFalse(admin.remove(lv(), "__global__", rs.view(lv(), "__global__").version(), "mod").ok());
    }

    @Test
    void adminRefusesStaleVersions() {
        int v = box("spawn", 5).version();
        // A version that is one behind or one ahead is stale, and the refusal reports the current
        // version.
        Result stale = admin.setName(lv(), "spawn", v - 1, "mod", "Other");
        assertTrue(stale.stale() && !stale.ok());
        assertEquals(v, stale.version());
        assertTrue(admin.setPriority(lv(), "spawn", v + 1, "mod", 1).stale());
        // The world default is still at version 0, so 3 is stale. The first border edit then moves
        // it past 0, which makes the clearing border with 0 stale.
        assertTrue(admin.plotsInPvp(lv(), 3, "mod", "allow").stale());
        assertTrue(admin.border(lv(), 0, "mod", new Border(0, 0, 50)).ok());
        assertTrue(admin.border(lv(), 0, "mod", null).stale());
        // None of the stale edits took effect: the name, priority, version and border are as they
        // were.
        RegionView now = api.regions().view(lv(), "spawn");
        assertEquals(List.of("spawn", 5, v), List.of(now.name(), now.priority(), now.version()));
        assertNotNull(api.regions().border(lv()));
    }

    @Test
    void adminRefusesOtherThreadsAndWorlds() throws Exception {
        int v = box("spawn", 5).version();
        // supplyAsync runs the edit on the common pool, off the server thread, and the edit is
        // refused with a message naming the server thread.
        Result offThread = CompletableFuture.supplyAsync(() -> admin.setName(lv(), "spawn", v, "mod", "Other")).get();
        assertTrue(offThread.message().contains("server thread"), offThread.message());
        assertEquals("No world given.", admin.remove(null, "spawn", v, "mod").message());
        ServerLevel nether = game.server.m_129880_(Level.f_46429_);
        // Regions are looked up per world, so spawn isn't found in the nether.
        assertEquals("No region named 'spawn' in minecraft:the_nether.", admin.setName(nether, "spawn", v, "mod", "x").message());
        int mine = admin.create(lv(), spec("pit", "mine", 0, 0, List.of()), "mod").version();
        assertEquals("No world called minecraft:nowhere on this server.",
                admin.mineSpawn(lv(), "pit", mine, "mod", new RegionView.Location("minecraft:nowhere", 0, 0, 0, 0, 0)).message());
        assertEquals("spawn", api.regions().view(lv(), "spawn").name());
    }

    @Test
    void previewAndCreateRefuseBadNewRegionsAlike() {
        box("spawn", 5);
        Cuboid tooHigh = new Cuboid(0, 300, 0, 5, 400, 5);
        // Each case pairs a bad spec with a fragment of its refusal. The cases are a blank id, a
        // clash with spawn despite the different case, the reserved __global__, the claim type, an
        // unknown type, heights of 300..400, an unknown parent, plots not yet allowed, an id of 28
        // characters, and fill shares that total 1.0%.
        Object[][] bad = {
            {NewRegion.protectedRegion(" ", tooHigh, 0), "Give the new region an id."},
            {NewRegion.protectedRegion("Spawn", tooHigh, 0), "A region called spawn already exists here."},
            {NewRegion.protectedRegion("__global__", tooHigh, 0), "__global__ can't be made"},
            {spec("lot", "claim", 1, 0, List.of()), "Claims are bought by players"},
            {spec("lot", "castle", 1, 0, List.of()), "Types: protected, mine"},
            {NewRegion.protectedRegion("lot", tooHigh, 0), "Heights in"},
            {new NewRegion("lot", new Cuboid(0, 60, 0, 5, 65, 5), "protected", 0, "nowhere", null, 0, 0, 0, 0, List.of(), 0), "No region named 'nowhere'"},
            {spec("lot", "plot_for_sale", 100, 0, List.of()), "Plots are not allowed in minecraft:overworld"},
            {spec("a_very_long_mine_name_indeed", "mine", 0, 0, List.of()), "at most 26 characters"},
            {spec("lot", "mine", 0, 0, List.of(new Fill("minecraft:stone", 10))), "The shares add up to 1.0%"},
        };
        for (Object[] c : bad) {
            NewRegion spec = (NewRegion) c[0];
            Result preview = admin.preview(lv(), spec), create = admin.create(lv(), spec, "mod");
            assertFalse(preview.ok() || create.ok(), spec.id());
            // preview and create must refuse with the same message.
            assertEquals(preview.message(), create.message());
            assertTrue(create.message().contains((String) c[1]), create.message());
        }
        // No refused create left a region behind.
        assertEquals(List.of("__global__", "spawn"), api.regions().all(lv()).stream().map(RegionView::id).toList());
        admin.plotsInPvp(lv(), api.regions().view(lv(), "__global__").version(), "mod", "allow");
        assertTrue(admin.create(lv(), spec("lot", "plot_for_sale", 100, 0, List.of()), "mod").ok());
        // lot2 would take the same box as lot, and its preview is refused with Can't put it here.
        assertTrue(admin.preview(lv(), spec("lot2", "open_for_buying", 0, 2, List.of())).message().contains("Can't put it here"));
    }

    @Test
    void previewMakesNothing() {
        admin.plotsInPvp(lv(), 0, "mod", "allow");
        // A preview that passes still creates nothing.
        assertTrue(admin.preview(lv(), spec("lot", "plot_for_sale", 100, 0, List.of())).ok());
        assertNull(api.regions().view(lv(), "lot"));
    }

    /**
     * These hold what the listeners heard, the event classes they cancel, and the listeners
     * themselves so they can be unregistered.
     */
    final List<String> heard = new ArrayList<>();
    final Set<Class<?>> cancel = new HashSet<>();
    final List<Consumer<?>> listeners = new ArrayList<>();

    /** Listens on the Forge bus as another mod would, noting what it hears and cancelling on demand. */
    <T extends Event> void on(Class<T> type, Function<T, String> what) {
        // Records the event's class name and summary, then cancels the event if its class is
        // listed.
        Consumer<T> listener = e -> {
            heard.add(type.getSimpleName() + " " + what.apply(e));
            if (cancel.contains(type)) e.setCanceled(true);
        };
        listeners.add(listener);
        // HIGH, as a mod that vetoes listens: the mod's own listeners (enter triggers) run at NORMAL.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGH, false, type, listener);
    }

    @AfterEach
    void offTheBus() {
        // The Forge bus is static, so listeners left on it would hear the events of later tests.
        listeners.forEach(MinecraftForge.EVENT_BUS::unregister);
    }

    /** Moves the player and ticks; answers whether they then stand in region gate. */
    boolean inGateAfter(String move) {
        // Membership is read from the player's block position after one tick, so a player who was
        // kept out or kept in shows in the answer.
        run(move);
        game.tick();
        return api.regions().regionIdsAt(lv(), player.m_20183_()).contains("gate");
    }

    @Test
    void renameIsHeardAsRemovedThenCreated() {
        // A rename is heard as the old id removed and the new one created, with renamedFrom naming
        // the old id. The world default's events are dropped before comparing.
        on(RegionChangedEvent.class, x -> x.regionId() + " " + x.change() + " " + x.renamedFrom());
        int v = box("hall", 5).version();
        game.tick();
        admin.rename(lv(), "hall", v, "mod", "gate");
        game.tick();
        heard.removeIf(h -> h.contains("__global__"));
        assertEquals(List.of("RegionChangedEvent hall CREATED null", "RegionChangedEvent hall REMOVED null", "RegionChangedEvent gate CREATED hall"), heard);
    }

    @Test
    void cancelledEnterKeepsThePlayerOut() {
        on(RegionEnterEvent.class, RegionEnterEvent::regionId);
        cancel.add(RegionEnterEvent.class);
        // The player first stands outside, at 30,64,30, so the later move into gate counts as an
        // entry.
        inGateAfter("move 30 64 30");
        box("gate", 5);
        // With the entry cancelled, the player ends up outside gate even though the move went to
        // 3,64,3.
        assertFalse(inGateAfter("move 3 64 3"));
        assertEquals(List.of("RegionEnterEvent gate"), heard);
    }

    @Test
    void cancelledLeaveKeepsThePlayerIn() {
        on(RegionLeaveEvent.class, RegionLeaveEvent::regionId);
        inGateAfter("move 30 64 30");
        box("gate", 5);
        assertTrue(inGateAfter("move 3 64 3"));
        cancel.add(RegionLeaveEvent.class);
        // A cancelled leave keeps the player in gate, and once nothing is cancelled the same move
        // takes them out.
        assertTrue(inGateAfter("move 30 64 30"));
        assertEquals(List.of("RegionLeaveEvent gate"), heard);
        cancel.clear();
        assertFalse(inGateAfter("move 30 64 30"));
    }

    @Test
    void cancelledTriggerMovesNoOne() {
        on(RegionEnterEvent.class, RegionEnterEvent::regionId);
        on(RegionTriggerEvent.class, x -> x.regionId() + " " + x.cause() + " " + x.message());
        cancel.add(RegionTriggerEvent.class);
        inGateAfter("move 30 64 30");
        admin.addTrigger(lv(), "gate", box("gate", 5).version(), "mod", "enter", "overworld 100 65 100 Welcome");
        // The cancelled trigger doesn't carry the player to 100,65,100, so they stay in gate. The
        // entry is heard before the trigger.
        assertTrue(inGateAfter("move 3 64 3"));
        assertEquals(List.of("RegionEnterEvent gate", "RegionTriggerEvent gate ENTER Welcome"), heard);
    }

    @Test
    void mineResetIsHeard() {
        on(MineResetEvent.class, x -> x.mineId() + " " + x.blocks());
        admin.create(lv(), spec("pit", "mine", 0, 0, List.of(new Fill("minecraft:stone", 1000))), "mod");
        api.mines().reset(lv(), "pit");
        // The reset reports the 1100 blocks of spec's 10 × 11 × 10 box.
        assertEquals(List.of("MineResetEvent pit 1100"), heard);
    }

    /** The player buys plot lot for 80. */
    void buyLot() {
        // Plots must be allowed first. The 100 credited covers lot's price of 80, and the ticks
        // let the credit and the purchase complete.
        admin.plotsInPvp(lv(), 0, "mod", "allow");
        admin.create(lv(), new NewRegion("lot", new Cuboid(60, 60, 60, 69, 70, 69), "plot_for_sale", 0, null, null, 80, 0, 0, 0, List.of(), 0), "mod");
        BspBank.credit(game.server, player.getUUID(), 100, "test", "test", ok -> {});
        game.tick();
        api.claims().purchasePlot(player, "lot", r -> {});
        game.tick(2);
    }

    @Test
    void purchaseIsHeard() {
        on(ClaimPurchasedEvent.class, x -> x.claimId() + " " + x.price());
        buyLot();
        assertEquals(List.of("ClaimPurchasedEvent lot 80"), heard);
    }

    @Test
    void abandonIsHeard() {
        on(ClaimAbandonedEvent.class, x -> x.claimId() + " " + x.refund());
        buyLot();
        api.claims().abandon(player, "lot");
        // The refund is half of the price paid, so 80 gives 40.
        assertEquals(List.of("ClaimAbandonedEvent lot 40"), heard);
    }

    @Test
    void publishedMessageIsHeardOnTheOtherServer() {
        on(RemoteMessageEvent.class, x -> x.source() + " " + x.kind() + " " + x.payload());
        MemoryBackend backend = new MemoryBackend();
        // Two mirrors, alpha and beta, share one backend as two servers would.
        RegionMirror alpha = RegionMirror.startWith(game.server, backend, "alpha"), beta = RegionMirror.startWith(game.server, backend, "beta");
        try {
            beta.drain(); // its first poll only anchors
            RegionMirror.setActive(alpha);
            api.publish("note", "minecraft:overworld", "gate", "hi");
            alpha.drain();
            // alpha's drain writes the message to the backend and beta's drain reads it. The tick
            // then lets the event fire for the listener.
            beta.drain();
            game.tick();
            assertEquals(List.of("RemoteMessageEvent alpha note hi"), heard);
        } finally {
            // The active mirror is cleared and both mirrors are closed even if an assertion fails.
            RegionMirror.setActive(null);
            alpha.close();
            beta.close();
        }
    }
}
