/*
 * Game tests that run SeasonForget through season resets and season ends against regions placed in
 * the test structure's level and, when it exists, the Nether. Each test adds regions whose ids
 * start with "sr_", swaps in a Refunder or event listener, and calls SeasonForget.handle or reset.
 * It then checks the returned counts, region types, owners, members and prices, and the pending
 * coins. The OURS filter and the "sr_" checks in listeners keep regions and events from other
 * tests on the same server out of every count. Shared server state is put back in finally blocks
 * so later tests start from what was there before: the refunder, the last ended season, event bus
 * listeners, config, region stores and pending coins.
 */
package com.tortavik.bsp_region_guard.gametest;

import com.tortavik.bsp_region_guard.RegionGuardConfig;
import com.tortavik.bsp_region_guard.api.ClaimResult;
import com.tortavik.bsp_region_guard.api.Cuboid;
import com.tortavik.bsp_region_guard.api.event.ClaimAbandonedEvent;
import com.tortavik.bsp_region_guard.claim.ClaimData;
import com.tortavik.bsp_region_guard.claim.Claims;
import com.tortavik.bsp_region_guard.claim.PendingCoins;
import com.tortavik.bsp_region_guard.claim.SeasonForget;
import com.tortavik.bsp_region_guard.compat.BspCore;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionStore;
import com.tortavik.bsp_region_guard.region.RegionType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * A season reset gives up every claim. The admin plot goes back on sale, the
 * other claims are removed, plots for sale lose their members, and the coins
 * waiting for players are dropped. BSP-Core is asked for each claim's refund
 * and listeners hear each abandonment.
 */
@GameTestHolder("bsp_region_guard")
@PrefixGameTestTemplate(false)
public class SeasonResetGameTests {

    private static final String EMPTY = "empty";

    /** Only this test's regions: the candidate filter. */
    private static final Predicate<Region> OURS = r -> r.id().startsWith("sr_");

    /**
     * Fetched on each call, not cached, so every use reads the current store of the level the test
     * runs in.
     */
    private static RegionStore store(GameTestHelper h) { return RegionStore.get(h.m_177100_()); }

    /**
     * Builds a 3x3x3 region from test-relative corners (x,1,z) and (x+2,3,z+2), converted through
     * h.m_177449_. For example x=5, z=1 spans x 5..7, y 1..3, z 1..3. Callers space x and z 4
     * apart so regions never overlap. The region is not stored; callers add it themselves.
     */
    private static Region claim(GameTestHelper h, String id, int x, int z, RegionType type) {
        return new Region(id,
                h.m_177100_().m_46472_(),
                Cuboid.of(h.m_177449_(new BlockPos(x, 1, z)), h.m_177449_(new BlockPos(x + 2, 3, z + 2))),
                type);
    }

    /**
     * One full reset over six regions of different kinds plus an optional Nether claim. Afterwards
     * the test checks that the same season id heard again, and a second reset, both change
     * nothing.
     */
    @GameTest(m_177046_ = EMPTY)
    public void every_claim_is_given_up_at_a_season_reset(GameTestHelper h) {
        var level = h.m_177100_();
        var server = level.m_7654_();
        var nether = server.m_129880_(Level.f_46429_);
        // The refunder's dimension argument and the creditUnknown entries are both checked as "dim
        // claimId" strings built from this text.
        String dim = level.m_46472_().m_135782_().toString();
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        // a player with no hand in any of this
        UUID other = UUID.randomUUID();

        // an admin plot that was bought and has since been raised in price
        var plot = claim(h, "sr_plot", 1, 1, RegionType.CLAIM);
        // The plot gets one owner and one member, so the later check that both lists are empty
        // covers both kinds of entry.
        plot.addOwner(a);
        plot.addMember(b);
        plot.typeData().m_128359_("origin", "plot");
        // originalPrice 100 differs from the raised price 150, so the later check that the price
        // is 100 shows the original price is restored. boughtFor must fall to 0.
        ClaimData.set(plot, "originalPrice", 100L);
        ClaimData.set(plot, "price", 150L); // raised since it was bought
        ClaimData.set(plot, "boughtFor", 100L);
        ClaimData.set(plot, "boughtAt", System.currentTimeMillis() - 60_000L);

        // an outlined claim, not an admin plot
        var outline = claim(h, "sr_outline", 5, 1, RegionType.CLAIM);
        outline.addOwner(b);
        outline.typeData().m_128359_("origin", "open");
        ClaimData.set(outline, "boughtFor", 50L);

        // Two owners and no origin; the refunder answers -1 for this id, making it the only
        // creditUnknown entry.
        var shared = claim(h, "sr_shared", 1, 5, RegionType.CLAIM);
        shared.addOwner(a);
        shared.addOwner(b);

        // listed for sale, with a member left on it
        var forSale = claim(h, "sr_sale", 5, 5, RegionType.PLOT_FOR_SALE);
        // The only plot for sale with a member, so plotsCleared is expected to be 1; sr_sale_empty
        // has nobody on it and is not counted.
        forSale.addMember(a);
        ClaimData.set(forSale, "price", 70L);

        // listed for sale with nobody on it
        var emptySale = claim(h, "sr_sale_empty", 9, 5, RegionType.PLOT_FOR_SALE);

        // A PROTECTED region is neither a claim nor for sale, so its owner and member must survive
        // the reset.
        var area = claim(h, "sr_area", 9, 1, RegionType.PROTECTED);
        area.addOwner(a);
        area.addMember(b);

        // The Nether level can be null. Then far stays null, every Nether step is skipped, and the
        // expected claim count drops from 4 to 3.
        Region far = nether == null ? null : new Region("sr_nether", nether.m_46472_(),
                Cuboid.of(new BlockPos(9101, 60, 9101), new BlockPos(9103, 62, 9103)), RegionType.CLAIM);
        if (far != null) far.addOwner(a);

        // Regions must be in their stores before the reset, since SeasonForget finds its
        // candidates there.
        for (var r : List.of(plot, outline, shared, forSale, emptySale, area)) store(h).add(r);
        if (far != null) RegionStore.get(nether).add(far);

        // what gets built stays
        BlockPos built = new BlockPos(6, 2, 2);
        // (6,2,2) lies inside sr_outline (x 5..7, y 1..3, z 1..3), so the block shows that
        // removing a claim leaves what was built in it.
        h.m_177245_(built, Blocks.f_50705_);

        // copper waiting for three players
        PendingCoins.refund(server, a, 7L);
        PendingCoins.refund(server, b, 5L);
        PendingCoins.refund(server, other, 3L);

        // Filled by the listener in firing order; its size is compared to the claim count both
        // after the reset and after the repeat.
        List<ClaimAbandonedEvent> events = new ArrayList<>();
        // only this test's claims are counted
        Consumer<ClaimAbandonedEvent> listener = e -> { if (e.claimId().startsWith("sr_")) events.add(e); };

        // what BSP-Core answers per claim; -1 marks a claim whose payment cannot be told
        Map<String, Integer> answers = Map.of("sr_plot", 2, "sr_shared", -1);
        // asked records each refunder call as "dimension claimId". problems records any call made
        // when the region is already gone from its store, is no longer a CLAIM, comes from another
        // server, or arrives after its abandon event was heard.
        List<String> asked = new ArrayList<>();
        List<String> problems = new ArrayList<>();
        // setRefunder returns the refunder it replaces; that value is kept in old and put back in
        // finally.
        SeasonForget.Refunder old = SeasonForget.setRefunder((s, dimension, claimId) -> {
            // other tests' claims are not this test's business
            if (!claimId.startsWith("sr_")) return 0;
            asked.add(dimension + " " + claimId);
            // sr_nether lives in the Nether store; every other id is in the test level's store.
            var where = claimId.equals("sr_nether") ? nether : level;
            var r = RegionStore.get(where).get(claimId);
            // asked with the record still standing — and before the event says it left
            if (s != server || r == null || r.type() != RegionType.CLAIM
                    || events.stream().anyMatch(e -> e.claimId().equals(claimId)))
                problems.add(claimId + ": asked after the claim was given up");
            // The only positive answer is 2, for sr_plot. sr_shared gets -1, and every other "sr_"
            // claim gets 0.
            return answers.getOrDefault(claimId, 0);
        });
        Set<UUID> players = Set.of(a, b);
        // handle stores 9001 as the last ended season, so the value from before is saved for
        // finally.
        int lastEnded = SeasonForget.lastEnded(server);
        // Registered before handle runs so the abandon events fire into it; finally unregisters
        // it.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, ClaimAbandonedEvent.class, listener);
        try {
            // Season id 9001; the same id is passed again later to show a repeat is ignored.
            var done = SeasonForget.handle(server, 9001, true, OURS, players::contains);
            // the Nether claim counts only when the Nether exists
            int claims = far != null ? 4 : 3;
            // done is checked for null first because handle can return null, as the repeat below
            // expects. Expected: 3 or 4 claims (plot, outline, shared, and the Nether claim if
            // present), 1 cleared plot, 12 coins, 2 tickets.
            h.m_246336_(done != null && done.claimsGivenUp() == claims
                            && done.plotsCleared() == 1 && done.coinsDropped() == 12L && done.ticketsGiven() == 2,
                    "gave up " + claims + ", cleared 1 plot for sale, dropped 12 copper, 2 tickets: " + done);

            h.m_246336_(problems.isEmpty(), "BSP-Core is asked while each claim still stands: " + problems);
            // A size equal to the claim count means one call per claim given up; the plots for
            // sale and the protected area are never asked.
            h.m_246336_(asked.size() == claims
                            && asked.contains(dim + " sr_plot") && asked.contains(dim + " sr_outline")
                            && asked.contains(dim + " sr_shared"),
                    "asked once per claim given up, with the dimension id: " + asked);
            // the claim whose payment could not be told is listed for staff
            h.m_246336_(done.creditUnknown().equals(List.of(dim + " sr_shared")),
                    "the claim paid before the kinds were kept is listed for staff: " + done.creditUnknown());

            // the admin's plot goes back on sale at its original price, with
            // nobody left on it
            h.m_246336_(plot.type() == RegionType.PLOT_FOR_SALE && plot.owners().isEmpty()
                            && plot.members().isEmpty() && ClaimData.price(plot) == 100L
                            && ClaimData.boughtFor(plot) == 0L && store(h).get("sr_plot") == plot,
                    "the admin plot is back on sale at its original price, owners and members cleared");

            // the others are no longer claims
            h.m_277053_(store(h).has("sr_outline"), "the outlined claim is removed");
            // Having two owners does not keep a claim.
            h.m_277053_(store(h).has("sr_shared"), "a co-owned claim is given up too");
            h.m_246336_(far == null || !RegionStore.get(nether).has("sr_nether"),
                    "every world, the Nether too");

            // Only the members go; the type and the 70 price set above must survive.
            h.m_246336_(forSale.members().isEmpty() && forSale.type() == RegionType.PLOT_FOR_SALE
                            && ClaimData.price(forSale) == 70L,
                    "a plot for sale loses its members, keeps its price");

            // a protected region is not a claim
            h.m_246336_(area.isOwner(a) && area.isMember(b), "a region that is not a claim keeps its lists");

            // Reads the block back from the level at the same converted position it was placed at.
            h.m_246336_(level.m_8055_(h.m_177449_(built)).m_60713_(Blocks.f_50705_), "blocks stay as built");
            h.m_246336_(PendingCoins.owed(server, a) == 0L && PendingCoins.owed(server, b) == 0L,
                    "the waiting coins are dropped");
            // other was left out of the player predicate, so its 3 coins are untouched.
            h.m_246336_(PendingCoins.owed(server, other) == 3L, "the filter kept another test's waiting coins");

            // each claim given up fires one system abandon event
            h.m_246336_(events.size() == claims, "one abandon event per claim given up: " + events.size());
            // Every event must be a system abandon with refund 0, even sr_plot's, whose refunder
            // answer was 2, and must carry an entity whose m_20194_() is not null.
            for (var e : events) {
                h.m_246336_(e.system() && e.refund() == 0L && e.getEntity().m_20194_() != null,
                        "a system abandon with no refund: " + e.claimId());
            }

            // the season is done and remembered
            h.m_246336_(SeasonForget.lastEnded(server) == 9001, "the season is remembered");

            // hearing the same season twice does nothing
            h.m_246336_(SeasonForget.handle(server, 9001, false, OURS, players::contains) == null
                            && asked.size() == claims,
                    "the same season heard again does nothing");
            // and a second reset finds nothing left
            h.m_246336_(SeasonForget.reset(server, OURS, players::contains).nothing()
                            && events.size() == claims,
                    "a repeat finds nothing");
        } finally {
            // Runs even when a check throws. It unregisters the listener, restores the refunder
            // and last season, removes every region, and forgets all three players' coins.
            MinecraftForge.EVENT_BUS.unregister(listener);
            SeasonForget.setRefunder(old);
            // Without this, 9001 would stay recorded as the last ended season for later tests.
            SeasonForget.setLastEnded(server, lastEnded);
            for (String id : List.of("sr_plot", "sr_outline", "sr_shared", "sr_sale", "sr_sale_empty", "sr_area")) {
                store(h).remove(id);
            }
            if (far != null) RegionStore.get(nether).remove("sr_nether");
            PendingCoins.forget(server, a);
            PendingCoins.forget(server, b);
            PendingCoins.forget(server, other);
        }
        h.m_177412_();
    }

    /**
     * A season end that is not a season reset keeps every claim.
     */
    @GameTest(m_177046_ = EMPTY)
    public void a_plain_season_end_keeps_claims(GameTestHelper h) {
        // A claim with one random owner, which a plain season end must leave in place.
        var server = h.m_177100_().m_7654_();
        var kept = claim(h, "sr_kept", 1, 1, RegionType.CLAIM);
        kept.addOwner(UUID.randomUUID());
        store(h).add(kept);

        // Compared at the end: an unchanged value shows the plain season end was not recorded.
        int lastEnded = SeasonForget.lastEnded(server);
        // The nested FakeSeasonEvent classes are registered by class name with the real
        // SeasonForget.onSeasonEnded handler, the same path the live season event takes.
        String fake = FakeSeasonEvent.Plain.class.getName();
        String oldFake = FakeSeasonEvent.OldPlain.class.getName();
        try {
            h.m_246336_(BspCore.listenForSeasonEnd(fake, SeasonForget::onSeasonEnded)
                            && BspCore.listenForSeasonEnd(oldFake, SeasonForget::onSeasonEnded),
                    "the real handler registered");
            // Season ids 9002 and 9003 differ from the 9001 of the reset test.
            MinecraftForge.EVENT_BUS.post(new FakeSeasonEvent.Plain(server, 9002));
            MinecraftForge.EVENT_BUS.post(new FakeSeasonEvent.OldPlain(server, 9003));

            h.m_246336_(store(h).get("sr_kept") == kept && kept.type() == RegionType.CLAIM
                            && kept.owners().size() == 1,
                    "the claim stays");
            h.m_246336_(SeasonForget.lastEnded(server) == lastEnded, "nothing remembered");
        } finally {
            // Drops the registrations made above, by the same class names.
            BspCore.stopListeningForPlayerReset(fake);
            BspCore.stopListeningForPlayerReset(oldFake);
            store(h).remove("sr_kept");
        }
        h.m_177412_();
    }

    /** One claim that cannot be given up does not stop the others. */
    @GameTest(m_177046_ = EMPTY)
    public void one_failing_claim_does_not_stop_the_reset(GameTestHelper h) {
        // Three regions owned or joined by a, the first of which has a listener that throws when
        // its abandon event fires.
        var server = h.m_177100_().m_7654_();
        UUID a = UUID.randomUUID();
        var boom = claim(h, "sr_boom", 1, 1, RegionType.CLAIM);
        boom.addOwner(a);
        var next = claim(h, "sr_after", 5, 1, RegionType.CLAIM);
        next.addOwner(a);
        var sale = claim(h, "sr_sale_after", 1, 5, RegionType.PLOT_FOR_SALE);
        sale.addMember(a);
        for (var r : List.of(boom, next, sale)) store(h).add(r);
        // 4 coins for a, the coinsDropped value expected below.
        PendingCoins.refund(server, a, 4L);

        // a listener that throws on one claim
        Consumer<ClaimAbandonedEvent> thrower = e -> {
            // Throws only for sr_boom; the reset must still count 2 claims given up and clear
            // sr_sale_after.
            if (e.claimId().equals("sr_boom")) throw new IllegalStateException("test: a listener that fails");
        };
        // Answers 0 for every claim, so no tickets and no unknown credits come into play.
        SeasonForget.Refunder old = SeasonForget.setRefunder((s, d, id) -> { return 0; });
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, ClaimAbandonedEvent.class, thrower);
        try {
            // reset is called directly, with no season id and no last-season bookkeeping.
            var done = SeasonForget.reset(server, OURS, a::equals);
            h.m_246336_(done.claimsGivenUp() == 2 && done.plotsCleared() == 1 && done.coinsDropped() == 4L,
                    "every claim given up, the plot cleared, the coins dropped: " + done);
            // Neither claim may remain in the store, including the one whose listener threw.
            h.m_277053_(store(h).has("sr_boom") || store(h).has("sr_after"), "both claims are gone");
            h.m_246336_(sale.members().isEmpty(), "the plot for sale after it is cleared too");
        } finally {
            MinecraftForge.EVENT_BUS.unregister(thrower);
            SeasonForget.setRefunder(old);
            for (String id : List.of("sr_boom", "sr_after", "sr_sale_after")) store(h).remove(id);
            PendingCoins.forget(server, a);
        }
        h.m_177412_();
    }

    /**
     * A purchase still waiting on the bank when the reset hits is dropped:
     * nothing is bought and the plot stays for sale.
     */
    @GameTest(m_177046_ = EMPTY)
    public void a_purchase_in_flight_is_dropped_by_a_season_reset(GameTestHelper h) {
        // A pending plot purchase is cut off by a reset, and the held bank answer that arrives
        // later must neither buy the plot nor pay anything back.
        var level = h.m_177100_();
        var buyer = TestPlayers.mockServerPlayer(h);
        // claims must be allowed in this world for the test; restored afterwards
        boolean pvpClaims = RegionGuardConfig.getOr(RegionGuardConfig.CLAIMS_IN_PVP_WORLDS, false);
        RegionGuardConfig.CLAIMS_IN_PVP_WORLDS.set(true);
        var plot = claim(h, "sr_inflight", 1, 1, RegionType.PLOT_FOR_SALE);
        ClaimData.set(plot, "price", 50L);
        store(h).add(plot);

        // Holds back charge answers from the bank, so the purchase below stays waiting.
        BspCore.holdChargeAnswers(true);
        try {
            // The buyer gets 100 first so the 50 charge can be made; the credit callback is
            // ignored.
            BspCore.credit(level.m_7654_(), buyer.m_20148_(), 100L, "test", ok -> {});
            var got = new AtomicReference<ClaimResult>();
            // got stays null while the charge answer is held.
            Claims.INSTANCE.purchasePlot(buyer, plot.id(), got::set);
            h.m_246336_(got.get() == null, "waiting for the bank");

            // The reset lands while the purchase waits; exactly one hold must be dropped.
            var done = SeasonForget.reset(level.m_7654_(), OURS, buyer.m_20148_()::equals);
            h.m_246336_(done.holdsDropped() == 1, "the purchase in flight is dropped: " + done);

            // Lets the held charge answer through after the reset. The purchase callback must then
            // report a failure whose message contains "season".
            BspCore.releaseChargeAnswers();
            h.m_246336_(got.get() != null && !got.get().ok()
                            && got.get().message().contains("season"),
                    "answered: nothing bought: " + (got.get() == null ? null : got.get().message()));
            // The plot must still be for sale with no owners.
            h.m_246336_(plot.type() == RegionType.PLOT_FOR_SALE && plot.owners().isEmpty(),
                    "the plot is still for sale");
            // the charge came back after the reset: nothing is paid back
            h.m_246336_(BspCore.balance(buyer) == 50L,
                    "nothing paid back into the bank (the reset wiped the bank the money came from)");

            // and nothing is left in the middle of anything
            var next = Claims.INSTANCE.quotePlot(buyer, plot.id());
            // The quote's message is checked against "still going through" to see whether any
            // purchase hold is left on the plot.
            h.m_277053_(next.message().contains("still going through"), "no hold left: " + next.message());
        } finally {
            // Stops holding charge answers, restores the config, removes the plot, and calls
            // m_146870_ on the buyer.
            BspCore.holdChargeAnswers(false);
            RegionGuardConfig.CLAIMS_IN_PVP_WORLDS.set(pvpClaims);
            store(h).remove(plot.id());
            buyer.m_146870_();
        }
        h.m_177412_();
    }

    /**
     * The season end is heard by its class name, never by a type the mod was
     * compiled against: with the event present it is listened to, and without
     * it nothing breaks.
     */
    @GameTest(m_177046_ = EMPTY)
    public void the_season_listener_is_found_by_class_name(GameTestHelper h) {
        // Season events are registered and read through BspCore by class name, and an event class
        // that is missing or not an event is turned down.
        var server = h.m_177100_().m_7654_();

        boolean hasEvent;
        // Class.forName tells whether the season event class is present. BspCore must be listening
        // for that name exactly when it is.
        try { Class.forName("com.tortavik.bsp_core.api.event.SeasonEvent$Ended"); hasEvent = true; }
        catch (ClassNotFoundException e) { hasEvent = false; }
        h.m_246336_(BspCore.isListeningForPlayerReset("com.tortavik.bsp_core.api.event.SeasonEvent$Ended") == hasEvent,
                "the server's start listens to BSP-Core's season end (has it: " + hasEvent + ")");

        String fake = FakeSeasonEvent.class.getName();
        String oldFake = FakeSeasonEvent.Old.class.getName();
        // Each call's four arguments are kept in order: server, ended season, seasonReset, origin.
        List<Object[]> heard = new ArrayList<>();
        BspCore.SeasonEndListener record = (s, ended, seasonReset, origin) ->
                heard.add(new Object[]{s, ended, seasonReset, origin});
        try {
            // an event that was never there is nothing to register
            h.m_277053_(BspCore.listenForSeasonEnd("com.tortavik.bsp_core.api.event.NoSuchSeasonEvent", record),
                    "no event class: nothing registered");
            // String exists but is not an event, so registering it must fail.
            h.m_277053_(BspCore.listenForSeasonEnd(String.class.getName(), record),
                    "not an event: nothing registered");

            // a local event standing in for the season event
            h.m_246336_(BspCore.listenForSeasonEnd(fake, record) && BspCore.listenForSeasonEnd(fake, record),
                    "registered by class name, once");
            // Registered twice but posted once. heard must then hold one entry, so the second
            // registration added no second listener.
            MinecraftForge.EVENT_BUS.post(new FakeSeasonEvent(server, 12, true, true));

            h.m_246336_(heard.size() == 1, "heard once: " + heard.size());
            var got = heard.get(0);
            // Expected: the same server, 12, true, true, as passed to the event's constructor.
            h.m_246336_(got[0] == server && Integer.valueOf(12).equals(got[1]) && Boolean.TRUE.equals(got[2]) && Boolean.TRUE.equals(got[3]),
                    "the getters are read by reflection");

            // an older event without isSeasonReset and isOrigin still registers,
            // and the missing getters read as false
            h.m_246336_(BspCore.listenForSeasonEnd(oldFake, record),
                    "an older event without the season reset getters still registers");
            // The Old event has no isSeasonReset or isOrigin getters; both must arrive as false,
            // with season 13.
            MinecraftForge.EVENT_BUS.post(new FakeSeasonEvent.Old(server, 13));
            got = heard.get(heard.size() - 1);
            h.m_246336_(heard.size() == 2 && Integer.valueOf(13).equals(got[1])
                            && Boolean.FALSE.equals(got[2]) && Boolean.FALSE.equals(got[3]),
                    "a missing isSeasonReset/isOrigin reads as false");
        } finally {
            // Removes both registrations so the fake events reach nobody in later tests.
            BspCore.stopListeningForPlayerReset(fake);
            BspCore.stopListeningForPlayerReset(oldFake);
        }

        // a BSP-Core without the season refund answers -2
        int refund = BspCore.seasonRefundClaim(server, h.m_177100_().m_46472_().m_135782_().toString(), "sr_never_bought");
        // A claim that was never bought refunds 0 when BSP-Core has the season refund, and -2 when
        // it does not.
        h.m_246336_(BspCore.hasSeasonRefund() ? refund == 0 : refund == -2,
                "the store credit refund by reflection (this BSP-Core has it: " + BspCore.hasSeasonRefund() + "): " + refund);
        h.m_177412_();
    }
}
