/*
 * Game tests that drive the claim economy end to end through Claims, ClaimWipe, PlayerForget,
 * ClaimFlags, RegionEdits and BspCore, then check balances, carried coin worth, region types,
 * owners and stored claim data. Each test follows the same order: change shared config and add
 * regions to the level's RegionStore, run the checks inside try, undo every change in finally, and
 * only then make the final helper call. Config values, the store, BspCore's admin list and charge
 * hold, and the Forge event bus are shared state, so every change is put back in finally and each
 * test gives its regions their own id prefix. Purchases answer through callbacks: answer() turns a
 * callback into a plain result when the bank replies at once, while the held-charge tests keep
 * their own AtomicReference so they can see a reply that comes later.
 */
package com.tortavik.bsp_region_guard.gametest;

import com.tortavik.bsp_region_guard.RegionGuardConfig;
import com.tortavik.bsp_region_guard.api.ClaimResult;
import com.tortavik.bsp_region_guard.api.Cuboid;
import com.tortavik.bsp_region_guard.claim.ClaimData;
import com.tortavik.bsp_region_guard.claim.ClaimFlags;
import com.tortavik.bsp_region_guard.claim.ClaimWipe;
import com.tortavik.bsp_region_guard.claim.Claims;
import com.tortavik.bsp_region_guard.claim.PendingCoins;
import com.tortavik.bsp_region_guard.claim.PlayerForget;
import com.tortavik.bsp_region_guard.claim.Prices;
import com.tortavik.bsp_region_guard.command.RegionEdits;
import com.tortavik.bsp_region_guard.compat.BspCore;
import com.tortavik.bsp_region_guard.network.ClaimSync;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionStore;
import com.tortavik.bsp_region_guard.region.RegionType;
import com.tortavik.bsp_region_guard.selection.Selections;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Full-game tests of the claim economy: buying plots and open land, limits, abandoning,
 * wipes, totems, flags and player resets. They turn {@link RegionGuardConfig#CLAIMS_IN_PVP_WORLDS}
 * on while claims are bought.
 */
@GameTestHolder("bsp_region_guard")
@PrefixGameTestTemplate(false)
public class ClaimGameTests {

    private static final String EMPTY = "empty";

    /**
     * Every test adds and removes its regions through this store by id, so ids are kept distinct
     * per test with prefixes such as cl_, lim_, lo_ and rs_.
     */
    private static RegionStore store(GameTestHelper h) {
        return RegionStore.get(h.m_177100_());
    }

    /** An absolute cuboid at y 0 between two local (x, z) corners of the structure. */
    private static Cuboid ground(GameTestHelper h, int x1, int z1, int x2, int z2) {
        // Both corners are put at local y 0, so the cuboid is one block thick; quoteOpen and
        // purchaseOpen still accept it, and the open-area test shows the bought claim covering the
        // full height anyway.
        BlockPos a = h.m_177449_(new BlockPos(x1, 0, z1));
        BlockPos b = h.m_177449_(new BlockPos(x2, 0, z2));
        return new Cuboid(a.m_123341_(), 0, a.m_123343_(), b.m_123341_(), 0, b.m_123343_());
    }

    /** Credits pieces to the player's bank. */
    private static void fund(ServerPlayer player, long pieces) {
        // The credit's completion callback is ignored; a test that depends on the money checks
        // BspCore.balance afterwards, as the first test does right after funding 150.
        BspCore.credit(player.f_8924_, player.m_20148_(), pieces, "test", ok -> {});
    }

    /** The answer to a purchase, from behind {@link BspCore}'s callback-shaped API. */
    private static ClaimResult answer(GameTestHelper h, Consumer<Consumer<ClaimResult>> call) {
        // The callback writes into the AtomicReference and the value is read straight after
        // call.accept returns, so this works only when the answer arrives synchronously. While
        // BspCore.holdChargeAnswers(true) is on, a purchase that reaches the bank leaves it null
        // and the check fails.
        AtomicReference<ClaimResult> out = new AtomicReference<>();
        call.accept(out::set);
        h.m_246336_(out.get() != null, "the bank answers at once on a single server");
        return out.get();
    }

    /**
     * CLAIMS_IN_PVP_WORLDS is global config and stays set for later tests until put back, so every
     * test that turns it on turns it off again in finally.
     */
    private static void allowClaims(boolean on) {
        RegionGuardConfig.CLAIMS_IN_PVP_WORLDS.set(on);
    }

    /** Buys a sale plot, lists it, then abandons it for half the price back. */
    @GameTest(m_177046_ = EMPTY)
    public void a_plot_is_bought_and_given_back(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        ServerPlayer buyer = TestPlayers.mockServerPlayer(h);
        allowClaims(true);
        // The plot spans local (1,1,1) to (8,8,8) and is priced through ClaimData's "price" key at
        // 100 pieces, the figure every balance below is derived from.
        Region plot = new Region("cl_plot", level.m_46472_(),
                Cuboid.of(h.m_177449_(new BlockPos(1, 1, 1)), h.m_177449_(new BlockPos(8, 8, 8))),
                RegionType.PLOT_FOR_SALE);
        ClaimData.set(plot, "price", 100L);
        store(h).add(plot);
        try {
            // The quote is taken before any funding, so it fails on money alone; the check also
            // requires the price in the result, showing that a refused quote still carries the
            // 100.
            ClaimResult poor = Claims.INSTANCE.quotePlot(buyer, "cl_plot");
            h.m_246336_(!poor.ok() && poor.price() == 100L, "a quote without money fails but names the price");

            // A purchase without money must fail and leave the plot for sale, so the funded
            // purchase below starts from the same state.
            h.m_277053_(answer(h, then -> Claims.INSTANCE.purchasePlot(buyer, "cl_plot", then)).ok(),
                    "cannot buy without money");

            fund(buyer, 150L);
            h.m_246336_(BspCore.balance(buyer) == 150L, "funded with 150 pieces");

            // Worked numbers: funded 150, price 100, so the bank must hold 50 afterwards, while
            // ClaimData.boughtFor records the 100 on the region, which is now a CLAIM.
            ClaimResult bought = answer(h, then -> Claims.INSTANCE.purchasePlot(buyer, "cl_plot", then));
            h.m_246336_(bought.ok() && "cl_plot".equals(bought.claimId()), "bought: " + bought.message());
            h.m_246336_(BspCore.balance(buyer) == 50L, "100 pieces were taken from the bank");
            h.m_246336_(plot.type() == RegionType.CLAIM && plot.isOwner(buyer.m_20148_())
                    && ClaimData.boughtFor(plot) == 100L, "the plot is the buyer's claim");
            h.m_246336_(Claims.INSTANCE.claimsOf(level, buyer.m_20148_()).contains("cl_plot"),
                    "listed among the buyer's claims");
            // Once bought, the region is a CLAIM rather than PLOT_FOR_SALE, so quoting it again
            // must fail even for its owner.
            h.m_277053_(Claims.INSTANCE.quotePlot(buyer, "cl_plot").ok(), "an owned claim is not for sale");

            // The refund is half of boughtFor: 100 / 2 = 50, lifting the balance from 50 back to
            // 100. The region returns to PLOT_FOR_SALE with its price still 100 and no owners.
            ClaimResult gone = Claims.INSTANCE.abandon(buyer, "cl_plot");
            h.m_246336_(gone.ok() && gone.price() == 50L, "abandoned with half back: " + gone.message());
            h.m_246336_(BspCore.balance(buyer) == 100L, "refund paid into the bank");
            h.m_246336_(plot.type() == RegionType.PLOT_FOR_SALE && ClaimData.price(plot) == 100L
                    && plot.owners().isEmpty(), "an admin plot goes back on sale at its original price");
        } finally {
            // Cleanup runs even when a check above fails, so no plot or config change is carried
            // into other tests.
            allowClaims(false);
            store(h).remove("cl_plot");
            buyer.m_146870_();
        }
        h.m_177412_();
    }

    /** A plot priced in a coin tier is bought with coins — and abandoning refunds in coins. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "coins")
    public void plots_can_be_paid_in_shatter_coins(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        ServerPlayer buyer = TestPlayers.mockServerPlayer(h);
        allowClaims(true);
        RegionStore store = store(h);
        // The current currency is saved for finally, then set to "coins" so the plot's price is
        // read as a count of coins in the region's tier rather than as pieces.
        String currencyWas = RegionGuardConfig.CLAIM_CURRENCY.get();
        RegionGuardConfig.CLAIM_CURRENCY.set("coins");
        Region plot = new Region("coin_plot", level.m_46472_(),
                Cuboid.of(h.m_177449_(new BlockPos(1, 1, 1)), h.m_177449_(new BlockPos(8, 8, 8))),
                RegionType.PLOT_FOR_SALE);
        // With the currency on "coins", this 3 means 3 coins of the tier set below, which is 3
        // gold.
        ClaimData.set(plot, "price", 3L);
        store.add(plot);
        try {
            // A region's tier is set through RegionEdits, checked against BSP Core's coin table.
            h.m_246336_(BspCore.coinTiers().contains("gold") && BspCore.coinValue("gold") == 2L,
                    "BSP Core's coins: gold is worth 2 copper");
            // RegionEdits.coinTier accepts only names found in BspCore.coinTiers(); "gold" is
            // stored and read back through Prices.tier, while "wood" below is rejected.
            h.m_246336_(RegionEdits.coinTier(store, plot, "gold").ok() && "gold".equals(Prices.tier(plot)),
                    "the plot prices in gold");
            h.m_277053_(RegionEdits.coinTier(store, plot, "wood").ok(), "only real tiers");

            fund(buyer, 1000L); // pieces are plenty — but the price is gold, so pieces buy nothing
            // The quote is refused because the buyer carries no coins, even though the bank holds
            // 1000; the message states the price in its tier as "3 gold coins".
            ClaimResult poor = Claims.INSTANCE.quotePlot(buyer, "coin_plot");
            h.m_246336_(!poor.ok() && poor.message().contains("3 gold coins"),
                    "no coins carried: refused, in gold: " + poor.message());

            // Worked numbers: coins worth 10 copper are carried, and 3 gold at 2 copper each costs
            // 6 copper, so 4 copper remains as change and the bank stays at 1000.
            BspCore.giveCoins(buyer, 10L);
            h.m_246336_(BspCore.coinWorth(buyer) == 10L, "the buyer carries coins worth 10 copper");
            ClaimResult bought = answer(h, then -> Claims.INSTANCE.purchasePlot(buyer, "coin_plot", then));
            h.m_246336_(bought.ok() && bought.message().contains("3 gold coins"),
                    "bought with coins: " + bought.message());
            h.m_246336_(BspCore.coinWorth(buyer) == 4L, "coins worth 6 copper were taken, change given back");
            h.m_246336_(BspCore.balance(buyer) == 1000L, "the bank was not touched");
            // A coin purchase records the copper value paid, 6, in boughtCoins and leaves
            // boughtFor at 0; the abandon below then refunds in coins, not pieces.
            h.m_246336_(ClaimData.boughtCoins(plot) == 6L && ClaimData.boughtFor(plot) == 0L,
                    "the claim records the coins paid");

            // Half of 6 copper is 3, so the refund message names coins worth 3 copper, and the 4
            // still carried plus 3 comes to 7.
            ClaimResult gone = Claims.INSTANCE.abandon(buyer, "coin_plot");
            h.m_246336_(gone.ok() && gone.message().contains("coins worth 3 copper"),
                    "half back in coins: " + gone.message());
            // PendingCoins.owed is added to the carried worth because the refund can be held for a
            // later login instead of going into the inventory; either way the sum must be 7.
            h.m_246336_(BspCore.coinWorth(buyer) + PendingCoins.owed(level.m_7654_(), buyer.m_20148_()) == 7L,
                    "the refund is in the inventory, or waits for the next login");
            h.m_246336_(plot.type() == RegionType.PLOT_FOR_SALE && ClaimData.price(plot) == 3L
                    && "gold".equals(Prices.tier(plot)), "back on sale at 3 gold coins");

            // Once the config is back on pieces, the same region prices in pieces again.
            RegionGuardConfig.CLAIM_CURRENCY.set("pieces");
            // Prices.tier follows the config on each call: after the switch to "pieces" it returns
            // null although the region still holds "gold", and the quote is given in pieces.
            h.m_246336_(Prices.tier(plot) == null
                    && Claims.INSTANCE.quotePlot(buyer, "coin_plot").message().contains("pieces"),
                    "pieces again once the config says so");
        } finally {
            // The saved currency is put back as well, so later tests that price in pieces are not
            // left reading "coins".
            allowClaims(false);
            RegionGuardConfig.CLAIM_CURRENCY.set(currencyWas);
            store.remove("coin_plot");
            buyer.m_150109_().m_6211_();
            buyer.m_146870_();
        }
        h.m_177412_();
    }

    /** A region limits how many plots one player may hold inside it, none meaning no limit. */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "plot-limits")
    public void a_region_limits_the_plots_one_player_owns_inside_it(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        ServerPlayer buyer = TestPlayers.mockServerPlayer(h);
        allowClaims(true);
        RegionStore store = store(h);
        Region global = store.global();
        // The old per-player cap is saved and set to 10, so only the area's limit, and later the
        // world default's, decides each outcome.
        int oldLimit = RegionGuardConfig.CLAIM_MAX_PER_PLAYER.get();
        RegionGuardConfig.CLAIM_MAX_PER_PLAYER.set(10); // the admin cap is not what is under test
        // The area spans local x 0..20 and z 0..9 at y 1..4. Each plot is 7 by 7 (corner to corner
        // + 6) and reaches y 30: the plots at (1,1) and (11,1) lie within the area's x and z,
        // while the one at (1,12) starts beyond z 9.
        Region area = new Region("lim_area", level.m_46472_(),
                Cuboid.of(h.m_177449_(new BlockPos(0, 1, 0)), h.m_177449_(new BlockPos(20, 4, 9))),
                RegionType.PROTECTED);
        store.add(area);
        String[] ids = {"lim_p1", "lim_p2", "lim_p3"};
        int[][] spots = {{1, 1}, {11, 1}, {1, 12}}; // the first two inside the area, the third beside it
        for (int i = 0; i < 3; i++) {
            Region plot = new Region(ids[i], level.m_46472_(),
                    Cuboid.of(h.m_177449_(new BlockPos(spots[i][0], 1, spots[i][1])),
                            h.m_177449_(new BlockPos(spots[i][0] + 6, 30, spots[i][1] + 6))),
                    RegionType.PLOT_FOR_SALE);
            ClaimData.set(plot, "price", 10L);
            store.add(plot);
        }
        try {
            fund(buyer, 1000L);

            // RegionEdits.plotLimit parses its text: "1" stores 1, "none" stores -1 and a
            // non-number such as "lots" is rejected; ClaimData.plotLimit reads the stored value
            // back.
            h.m_246336_(RegionEdits.plotLimit(store, area, "1").ok() && ClaimData.plotLimit(area) == 1,
                    "the area allows one plot per player");
            h.m_246336_(answer(h, then -> Claims.INSTANCE.purchasePlot(buyer, "lim_p1", then)).ok(),
                    "the first plot inside is bought");

            // With lim_p1 held and a limit of 1, lim_p2, also inside the area, is refused at the
            // quote, and the message names the limiting region, lim_area.
            ClaimResult second = Claims.INSTANCE.quotePlot(buyer, "lim_p2");
            h.m_246336_(!second.ok() && second.message().contains("lim_area"),
                    "a second plot inside the area is refused: " + second.message());
            h.m_246336_(answer(h, then -> Claims.INSTANCE.purchasePlot(buyer, "lim_p3", then)).ok(),
                    "a plot outside the area is not limited by it");

            h.m_246336_(RegionEdits.plotLimit(store, area, "none").ok() && ClaimData.plotLimit(area) == -1,
                    "none removes the limit");
            // Once the stored limit is -1 the area no longer counts the buyer's plots, so lim_p2
            // quotes successfully.
            h.m_246336_(Claims.INSTANCE.quotePlot(buyer, "lim_p2").ok(),
                    "without the area's limit the plot can be bought");

            // The world default's limit takes the place of the config's maximum.
            RegionEdits.plotLimit(store, global, "2");
            // The global region's limit of 2 replaces the config's 10 in claimLimit. The buyer
            // already owns lim_p1 and lim_p3, so lim_p2 would be a third claim and is refused,
            // even though the area no longer limits it.
            h.m_246336_(Claims.INSTANCE.claimLimit(buyer) == 2, "the world default's limit takes the place of maxPerPlayer");
            ClaimResult world = Claims.INSTANCE.quotePlot(buyer, "lim_p2");
            h.m_246336_(!world.ok() && world.message().contains("limit is 2"),
                    "the world's limit of 2 is reached: " + world.message());

            h.m_277053_(RegionEdits.plotLimit(store, area, "lots").ok(), "only numbers or none");
        } finally {
            allowClaims(false);
            RegionGuardConfig.CLAIM_MAX_PER_PLAYER.set(oldLimit);
            // The global region itself is kept, so its plotLimit key is taken out of typeData
            // directly and store.touch is called on it; the plots and the area are then removed by
            // id.
            global.typeData().m_128473_("plotLimit");
            store.touch(global);
            for (String id : ids) store.remove(id);
            store.remove("lim_area");
            buyer.m_146870_();
        }
        h.m_177412_();
    }

    /** An open area is bought in a chosen rectangle: size, overlap and limits are enforced. */
    @GameTest(m_177046_ = EMPTY)
    public void open_area_rules_size_overlap_limit_enlarge(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        ServerPlayer buyer = TestPlayers.mockServerPlayer(h);
        allowClaims(true);
        int oldLimit = RegionGuardConfig.CLAIM_MAX_PER_PLAYER.get();
        // A cap of one claim per player makes the second outline below fail on the limit rather
        // than on size or place.
        RegionGuardConfig.CLAIM_MAX_PER_PLAYER.set(1);
        // The area covers local x and z 0..23 and charges 2 pieces per block through
        // "costPerBlock"; cl_taken occupies 15..20 inside it.
        Region open = new Region("cl_open", level.m_46472_(),
                Cuboid.of(h.m_177449_(new BlockPos(0, 1, 0)), h.m_177449_(new BlockPos(23, 8, 23))),
                RegionType.OPEN_FOR_BUYING);
        ClaimData.set(open, "costPerBlock", 2L);
        store(h).add(open);
        // An existing claim the player must build clear of.
        Region taken = new Region("cl_taken", level.m_46472_(),
                Cuboid.of(h.m_177449_(new BlockPos(15, 1, 15)), h.m_177449_(new BlockPos(20, 8, 20))),
                RegionType.CLAIM);
        store(h).add(taken);
        // 3 x 3 is below the minimum, sticking out of the area is refused, and so is touching another claim.
        String claimId = null; // the child's id is only known once bought, and cleanup needs it
        try {
            fund(buyer, 1000L);
            // Each refusal breaks one rule: 2..4 is 3 wide against the minimum of 5, -3..6 starts
            // outside the area's x 0, and 12..17 reaches into cl_taken at 15..17.
            h.m_277053_(Claims.INSTANCE.quoteOpen(buyer, "cl_open", ground(h, 2, 2, 4, 4)).ok(),
                    "3 x 3 is too small (min 5)");
            h.m_277053_(Claims.INSTANCE.quoteOpen(buyer, "cl_open", ground(h, -3, 2, 6, 8)).ok(),
                    "sticking out of the area is refused");
            h.m_277053_(Claims.INSTANCE.quoteOpen(buyer, "cl_open", ground(h, 12, 12, 17, 17)).ok(),
                    "overlapping another claim is refused");

            // 6 x 6 = 36 blocks at 2 pieces = 72.
            ClaimResult quote = Claims.INSTANCE.quoteOpen(buyer, "cl_open", ground(h, 2, 2, 7, 7));
            h.m_246336_(quote.ok() && quote.price() == 72L, "6 x 6 at 2 per block costs 72: " + quote.message());

            // The same 2..7 rectangle is bought. purchaseOpen creates a new child region whose id
            // comes back in the result, and it goes into claimId at once so finally can remove it
            // even if a later check fails.
            ClaimResult bought = answer(h, then -> Claims.INSTANCE.purchaseOpen(buyer, "cl_open", ground(h, 2, 2, 7, 7), then));
            h.m_246336_(bought.ok() && bought.claimId() != null, "bought: " + bought.message());
            claimId = bought.claimId();
            Region claim = store(h).get(claimId);
            // The child names cl_open as parentId; its height is compared with the level's own
            // limits rather than the outline's y 0, and the bank drops from 1000 to 928 after the
            // 72.
            h.m_246336_(claim != null && claim.type() == RegionType.CLAIM && "cl_open".equals(claim.parentId())
                    && claim.isOwner(buyer.m_20148_()), "a child claim of the open area");
            h.m_246336_(claim.bounds().minY() == level.m_141937_() && claim.bounds().maxY() == level.m_151558_() - 1,
                    "full world height");
            h.m_246336_(BspCore.balance(buyer) == 928L, "72 pieces taken");

            // The limit of one plot per player is reached.
            h.m_277053_(Claims.INSTANCE.quoteOpen(buyer, "cl_open", ground(h, 9, 2, 13, 6)).ok(),
                    "a second plot is over the limit of 1");

            // Enlarging outward must contain the original plot.
            String id = claimId;
            // An outline of 3..9 leaves out row and column 2 of the plot at 2..7, so it does not
            // contain the plot and the enlargement is refused; the final balance of 936 shows
            // nothing was charged for it.
            h.m_277053_(answer(h, then -> Claims.INSTANCE.enlarge(buyer, id, ground(h, 3, 3, 9, 9), then)).ok(),
                    "an outline that does not contain the plot is refused");
            // 8 x 8 - 6 x 6 = 28 new blocks, at the 2 the area still charges.
            ClaimResult grown = answer(h, then -> Claims.INSTANCE.enlarge(buyer, id, ground(h, 2, 2, 9, 9), then));
            // Only the added ring is charged, and once it is paid boughtFor is 72 + 56 = 128 while
            // the width grows from 6 to 8.
            h.m_246336_(grown.ok() && grown.price() == 56L, "8 x 8 adds 28 blocks for 56 pieces: " + grown.message());
            h.m_246336_(claim.bounds().sizeX() == 8 && ClaimData.boughtFor(claim) == 128L,
                    "bounds grew and the price was added");

            // The refund is half of all paid, 128 / 2 = 64, so the bank ends at 1000 - 72 - 56 +
            // 64 = 936. A claim cut from an open area is removed from the store rather than put
            // back on sale, unlike the plot in the first test.
            ClaimResult gone = Claims.INSTANCE.abandon(buyer, claimId);
            h.m_246336_(gone.ok() && gone.price() == 64L, "half of everything paid comes back");
            h.m_246336_(BspCore.balance(buyer) == 936L, "into the bank");
            h.m_246336_(store(h).get(claimId) == null, "an outlined plot disappears when abandoned");
        } finally {
            allowClaims(false);
            RegionGuardConfig.CLAIM_MAX_PER_PLAYER.set(oldLimit);
            if (claimId != null) store(h).remove(claimId);
            store(h).remove("cl_taken");
            store(h).remove("cl_open");
            buyer.m_146870_();
        }
        h.m_177412_();
    }

    /**
     * A wipe needs the confirmation code back, and only claims go — and what went is written
     * to a backup that can be put back.
     */
    @GameTest(m_177046_ = EMPTY, m_177043_ = "wipe")
    public void wiping_claims_needs_the_code_and_leaves_a_backup(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        ServerPlayer admin = TestPlayers.mockServerPlayer(h);
        // setAdminNames replaces BspCore's admin list with the mock player's name and returns the
        // old list, which finally puts back; isAdmin then holds for this player by name alone.
        List<? extends String> previousAdmins = BspCore.setAdminNames(List.of(admin.m_36316_().getName()));
        Region claim = new Region("cl_wipe_me", level.m_46472_(),
                Cuboid.of(h.m_177449_(new BlockPos(1, 1, 1)), h.m_177449_(new BlockPos(4, 4, 4))),
                RegionType.CLAIM);
        claim.addOwner(admin.m_20148_());
        // boughtFor is written straight into typeData as 30, and the restore check reads it back
        // through ClaimData.boughtFor as 30.
        claim.typeData().m_128405_("boughtFor", 30);
        store(h).add(claim);
        // A protected region is not a claim and must survive the wipe.
        Region keep = new Region("cl_keep", level.m_46472_(),
                Cuboid.of(h.m_177449_(new BlockPos(6, 1, 6)), h.m_177449_(new BlockPos(9, 4, 9))),
                RegionType.PROTECTED);
        store(h).add(keep);
        try {
            h.m_246336_(BspCore.isAdmin(admin), "the mock player is a BSP Core admin by name");

            // Confirming before any request must fail and remove nothing, whatever code is given,
            // because no wipe is waiting.
            String wrong = ClaimWipe.confirm(admin, level, "0000");
            h.m_246336_(wrong.contains("No wipe is waiting") && store(h).has("cl_wipe_me"),
                    "no code without a request");

            // The request counts the claims that would go (one here, since cl_keep is PROTECTED)
            // and returns a message holding the code.
            String request = ClaimWipe.request(admin, level);
            // The request message carries a four-digit code after "wipe ".
            Matcher m = Pattern.compile("wipe (\\d{4})").matcher(request);
            h.m_246336_(m.find() && request.contains("1 claim"), "the request names the count and a code: " + request);
            String code = m.group(1);

            // The wrong code always differs from the real one: it is "1234" unless the real code
            // is "1234", in which case it is "4321".
            String bad = ClaimWipe.confirm(admin, level, code.equals("1234") ? "4321" : "1234");
            h.m_246336_(bad.contains("Wrong code") && store(h).has("cl_wipe_me"),
                    "a wrong code wipes nothing");

            // The right code removes cl_wipe_me and keeps cl_keep; the returned text names the
            // backup as "Backup: claims-….nbt", which the pattern below extracts.
            String done = ClaimWipe.confirm(admin, level, code);
            h.m_246336_(done.startsWith("Wiped 1 claims") && !store(h).has("cl_wipe_me")
                    && store(h).has("cl_keep"), "the claim is gone, the protected region stays: " + done);

            java.util.regex.Matcher f = java.util.regex.Pattern.compile("Backup: (claims-[^ ]+\\.nbt)").matcher(done);
            h.m_246336_(f.find(), "a backup file is named");
            String file = f.group(1);
            // backups lists files for the server, and restore takes that file name and puts the
            // claim back with its owner and boughtFor. A second restore finds cl_wipe_me already
            // in the store and reports it as skipped instead of replacing it.
            h.m_246336_(ClaimWipe.backups(level.m_7654_()).contains(file), "the backup is listed");

            String restored = ClaimWipe.restore(admin, file);
            Region back = store(h).get("cl_wipe_me");
            h.m_246336_(restored.startsWith("Restored 1 claim") && back != null
                    && back.isOwner(admin.m_20148_()) && ClaimData.boughtFor(back) == 30L,
                    "restored with its owner and price: " + restored);
            h.m_246336_(ClaimWipe.restore(admin, file).contains("skipped 1"),
                    "restoring again skips the existing claim");
        } finally {
            store(h).remove("cl_wipe_me");
            store(h).remove("cl_keep");
            BspCore.setAdminNames(new ArrayList<>(previousAdmins));
            admin.m_146870_();
        }
        h.m_177412_();
    }

    /**
     * A totem may not be placed in a claim that denies entry, and while one stands inside,
     * the owner may not deny flags such as pvp.
     */
    @GameTest(m_177046_ = EMPTY)
    public void a_totem_cannot_stand_in_a_claim_that_hinders_a_steal(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        ServerPlayer owner = TestPlayers.mockServerPlayer(h);
        allowClaims(true);
        Region claim = new Region("cl_totem", level.m_46472_(),
                Cuboid.of(h.m_177449_(new BlockPos(1, 1, 1)), h.m_177449_(new BlockPos(8, 8, 8))),
                RegionType.CLAIM);
        claim.addOwner(owner.m_20148_());
        // Gives the claim the "open" origin, the same tag the reset test uses for an outlined
        // claim.
        claim.typeData().m_128359_("origin", "open");
        store(h).add(claim);
        // One position inside the claim's 1..8 span serves every placement and totem record below.
        BlockPos inside = h.m_177449_(new BlockPos(4, 2, 4));
        try {
            // Nothing denied: a totem may stand there.
            BlockEvent.EntityPlaceEvent place = new BlockEvent.EntityPlaceEvent(
                    BlockSnapshot.create(level.m_46472_(), level, inside), BspCore.totemBlockState(), owner);
            level.m_7731_(inside, BspCore.totemBlockState(), 3);
            // The placement event is posted straight on the Forge bus with the owner as placer; a
            // listener's refusal shows only through isCanceled, which must stay false here because
            // the claim denies nothing.
            MinecraftForge.EVENT_BUS.post(place);
            h.m_277053_(place.isCanceled(), "a totem may be placed in a claim without hindering rules");
            level.m_7731_(inside, Blocks.f_50016_.m_49966_(), 3);

            // With no totem inside, the owner may deny entry...
            ClaimResult set = Claims.INSTANCE.setPlayerFlag(owner, "cl_totem", "entry", "deny");
            // Denying entry succeeds only because no totem is recorded inside yet; the second
            // placement event is then posted against a claim that denies entry.
            h.m_246336_(set.ok(), "the owner may deny entry while no totem stands inside: " + set.message());
            level.m_7731_(inside, BspCore.totemBlockState(), 3);

            // ...and a totem may not be placed while such a flag is set.
            BlockEvent.EntityPlaceEvent place2 = new BlockEvent.EntityPlaceEvent(
                    BlockSnapshot.create(level.m_46472_(), level, inside), BspCore.totemBlockState(), owner);
            MinecraftForge.EVENT_BUS.post(place2);
            h.m_246336_(place2.isCanceled(), "a totem is refused in a claim that denies entry");
            level.m_7731_(inside, Blocks.f_50016_.m_49966_(), 3);
            // An empty value clears the entry flag, so the pvp refusal below can come only from
            // the recorded totem.
            Claims.INSTANCE.setPlayerFlag(owner, "cl_totem", "entry", ""); // clears the entry flag

            // A totem already standing blocks denying pvp.
            BspCore.recordPlacedTotem(level, java.util.UUID.randomUUID(), inside, 0);
            // recordPlacedTotem, with a random owner at the inside position, makes a totem count
            // as standing in the claim; pvp deny is then refused with a message naming it, while a
            // greeting is unaffected.
            ClaimResult refused = Claims.INSTANCE.setPlayerFlag(owner, "cl_totem", "pvp", "deny");
            h.m_246336_(!refused.ok() && refused.message().contains("Totem"),
                    "pvp deny refused while a totem stands inside: " + refused.message());
            // A greeting is still fine.
            ClaimResult fine = Claims.INSTANCE.setPlayerFlag(owner, "cl_totem", "greeting", "hi");
            h.m_246336_(fine.ok(), "a greeting is fine");
            // And a flag outside the claim's allowed list is not settable at all.
            ClaimResult notAllowed = Claims.INSTANCE.setPlayerFlag(owner, "cl_totem", "tnt", "deny");
            // tnt is not on the claim's allowed list, so it is refused with a "may set" message
            // whether or not a totem stands.
            h.m_246336_(!notAllowed.ok() && notAllowed.message().contains("may set"),
                    "a flag outside the allowed list is refused");
        } finally {
            // The recorded totem is forgotten in finally so it does not stay with BspCore for
            // later tests at this position.
            BspCore.forgetPlacedTotem(level, inside);
            allowClaims(false);
            store(h).remove("cl_totem");
            owner.m_146870_();
        }
        h.m_177412_();
    }

    /**
     * An admin plot carries its own list of flags the owner may set; the claim screen's
     * action packet goes through the same checks and gates on ownership.
     */
    @GameTest(m_177046_ = EMPTY)
    public void admin_plots_carry_their_own_allowed_flags(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        ServerPlayer buyer = TestPlayers.mockServerPlayer(h);
        allowClaims(true);
        Region plot = new Region("cl_shop", level.m_46472_(),
                Cuboid.of(h.m_177449_(new BlockPos(1, 1, 1)), h.m_177449_(new BlockPos(6, 6, 6))),
                RegionType.PLOT_FOR_SALE);
        ClaimData.set(plot, "price", 10L);
        // setAllowed parses a comma-separated list, keeps the known names in their order and
        // returns the unknown ones, here ["notaflag"]; allowedFor then yields greeting and
        // chest-access.
        java.util.List<String> unknown = ClaimFlags.setAllowed(plot, "greeting, chest-access, notaflag");
        store(h).add(plot);
        try {
            h.m_246336_(unknown.equals(List.of("notaflag")), "unknown names are reported");
            h.m_246336_(ClaimFlags.allowedFor(store(h), plot).equals(List.of("greeting", "chest-access")),
                    "the plot's own list");

            fund(buyer, 10L);
            h.m_246336_(answer(h, then -> Claims.INSTANCE.purchasePlot(buyer, "cl_shop", then)).ok(), "bought");
            h.m_246336_(Claims.INSTANCE.setPlayerFlag(buyer, "cl_shop", "chest-access", "allow").ok(),
                    "an allowed flag works");
            // The plot's own list replaces the config's list, so entry is refused here although
            // the config allows it, as the step after "default" shows.
            h.m_277053_(Claims.INSTANCE.setPlayerFlag(buyer, "cl_shop", "entry", "deny").ok(),
                    "entry is not on this plot's list even though the config allows it");
            // The "default" token goes back to the config's list.
            ClaimFlags.setAllowed(plot, "default");
            h.m_246336_(Claims.INSTANCE.setPlayerFlag(buyer, "cl_shop", "entry", "deny").ok(),
                    "back to the config list, entry is allowed");

            // The screen's packet path does the same, and gates on ownership.
            ServerPlayer stranger = TestPlayers.mockServerPlayer(h);
            try {
            // ClaimSync.apply takes the screen's ClaimActionPacket (action, claim id and two
            // arguments) and returns a message; for a player who does not own the claim it returns
            // the ownership refusal.
            String refused = ClaimSync.apply(stranger, new com.tortavik.bsp_region_guard.network.ClaimActionPacket(
                    "flag", "cl_shop", "pvp", "deny"));
            h.m_246336_(refused != null && refused.contains("not a claim of yours"),
                    "a stranger cannot edit through the screen");
            // add-member takes the new member's UUID as a string in the third field; success is
            // checked through isMember rather than through the returned text.
            String ok = ClaimSync.apply(buyer, new com.tortavik.bsp_region_guard.network.ClaimActionPacket(
                    "add-member", "cl_shop", stranger.m_20148_().toString(), ""));
            h.m_246336_(plot.isMember(stranger.m_20148_()), "the owner adds a member through the screen: " + ok);
            } finally {
                stranger.m_146870_();
            }
        } finally {
            allowClaims(false);
            store(h).remove("cl_shop");
            buyer.m_146870_();
        }
        h.m_177412_();
    }

    /**
     * While a charge is in flight the plot is held for its buyer; if the price changes before
     * the bank answers, the purchase is refused and the money goes back.
     */
    @GameTest(m_177046_ = EMPTY)
    public void a_charge_in_flight_holds_the_plot_and_pays_back_when_it_changed(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        ServerPlayer first = TestPlayers.mockServerPlayer(h);
        ServerPlayer second = TestPlayers.mockServerPlayer(h);
        allowClaims(true);
        Region plot = new Region("cl_held", level.m_46472_(),
                Cuboid.of(h.m_177449_(new BlockPos(1, 1, 1)), h.m_177449_(new BlockPos(6, 6, 6))),
                RegionType.PLOT_FOR_SALE);
        ClaimData.set(plot, "price", 50L);
        store(h).add(plot);
        // holdChargeAnswers(true) keeps the bank's reply back until releaseChargeAnswers, so the
        // purchase stays unanswered and the plot stays held; finally turns this off again.
        BspCore.holdChargeAnswers(true); // the bank is slow: the reply waits until the test answers
        try {
            fund(first, 100L);
            fund(second, 100L);

            AtomicReference<ClaimResult> firstAnswer = new AtomicReference<>();
            // The callback writes into firstAnswer directly, since answer() would fail on the
            // missing reply.
            Claims.INSTANCE.purchasePlot(first, "cl_held", firstAnswer::set);
            h.m_246336_(firstAnswer.get() == null, "no answer while the bank is busy");

            // While the charge is in flight, nobody else buys it — and the buyer is told why.
            ClaimResult other = Claims.INSTANCE.quotePlot(second, "cl_held");
            // While the charge is held, another player's quote fails with a message that someone
            // else is buying.
            h.m_246336_(!other.ok() && other.message().contains("Someone else is buying"),
                    "the plot is held for the first buyer: " + other.message());
            // And the first buyer cannot start a second purchase meanwhile.
            ClaimResult again = answer(h, then -> Claims.INSTANCE.purchasePlot(first, "cl_held", then));
            // answer() works here although replies are held, because a second purchase by the same
            // buyer is refused without waiting on the bank.
            h.m_246336_(!again.ok() && again.message().contains("still going through"),
                    "one purchase at a time: " + again.message());

            // The price rises while the charge is in flight: the quoted payment no longer
            // buys it, so taking it would be selling below price.
            ClaimData.set(plot, "price", 70L);
            // The price rose to 70 before the reply is let through, so the charge of 50 no longer
            // covers it: the purchase is refused, the 50 goes back leaving 100, and the plot stays
            // for sale.
            BspCore.releaseChargeAnswers();
            h.m_246336_(firstAnswer.get() != null && !firstAnswer.get().ok()
                    && firstAnswer.get().message().contains("went back"),
                    "refused and paid back: " + (firstAnswer.get() == null ? "no answer" : firstAnswer.get().message()));
            h.m_246336_(BspCore.balance(first) == 100L, "the money is back in the bank");
            h.m_246336_(plot.type() == RegionType.PLOT_FOR_SALE && plot.owners().isEmpty(),
                    "the plot is still for sale");

            // The hold is gone with the answer: a new purchase at the new price works.
            firstAnswer.set(null);
            // That answer ended the hold, so a new purchase starts and one more release lets its
            // charge through: 100 - 70 = 30, and the plot becomes the first buyer's claim, no
            // longer for sale to the second.
            Claims.INSTANCE.purchasePlot(first, "cl_held", firstAnswer::set);
            BspCore.releaseChargeAnswers();
            h.m_246336_(firstAnswer.get() != null && firstAnswer.get().ok(), "bought at the new price");
            h.m_246336_(BspCore.balance(first) == 30L && plot.isOwner(first.m_20148_()),
                    "70 taken, the plot is theirs");
            h.m_246336_(Claims.INSTANCE.quotePlot(second, "cl_held").message().contains("not for sale"),
                    "and no longer held or for sale");
        } finally {
            BspCore.holdChargeAnswers(false);
            allowClaims(false);
            store(h).remove("cl_held");
            first.m_146870_();
            second.m_146870_();
        }
        h.m_177412_();
    }

    /**
     * The Land Office reads a player's outline and the claims under it; it opens on a
     * player's finished outline only where claims are allowed, and leaves admins alone.
     */
    @GameTest(m_177046_ = EMPTY)
    public void the_land_office_reads_outlines_and_nearby_claims(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        ServerPlayer player = TestPlayers.mockServerPlayer(h);
        ServerPlayer admin = TestPlayers.mockServerPlayer(h);
        List<? extends String> previousAdmins = BspCore.setAdminNames(List.of(admin.m_36316_().getName()));
        allowClaims(true);
        Region claim = new Region("lo_claim", level.m_46472_(),
                Cuboid.of(h.m_177449_(new BlockPos(1, 1, 1)), h.m_177449_(new BlockPos(4, 4, 4))),
                RegionType.CLAIM);
        claim.addOwner(player.m_20148_());
        Region plot = new Region("lo_plot", level.m_46472_(),
                Cuboid.of(h.m_177449_(new BlockPos(6, 1, 1)), h.m_177449_(new BlockPos(9, 4, 4))),
                RegionType.PLOT_FOR_SALE);
        ClaimData.set(plot, "price", 10L);
        // A protected region is not a claim and must stay out of the list.
        Region other = new Region("lo_prot", level.m_46472_(),
                Cuboid.of(h.m_177449_(new BlockPos(1, 1, 1)), h.m_177449_(new BlockPos(9, 4, 9))),
                RegionType.PROTECTED);
        store(h).add(claim);
        store(h).add(plot);
        store(h).add(other);
        // Keeps the last ClaimPurchasedEvent posted on the Forge bus; the listener is registered
        // as a Consumer so the same reference can unregister it in finally.
        java.util.concurrent.atomic.AtomicReference<com.tortavik.bsp_region_guard.api.event.ClaimPurchasedEvent> bought
                = new java.util.concurrent.atomic.AtomicReference<>();
        java.util.function.Consumer<com.tortavik.bsp_region_guard.api.event.ClaimPurchasedEvent> listener = bought::set;
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.addListener(
                net.minecraftforge.eventbus.api.EventPriority.NORMAL, false,
                com.tortavik.bsp_region_guard.api.event.ClaimPurchasedEvent.class, listener);
        try {
            h.m_246336_(Claims.INSTANCE.selection(player) == null, "no outline yet");
            // Outline from local (2,1,2) to (7,1,3): x 2..7 is 6 wide and z 2..3 is 2 deep, both
            // ends counted.
            Selections.of(player).setPos1(level.m_46472_(), h.m_177449_(new BlockPos(2, 1, 2)));
            Selections.of(player).setPos2(level.m_46472_(), h.m_177449_(new BlockPos(7, 1, 3)));
            com.tortavik.bsp_region_guard.api.Cuboid sel = Claims.INSTANCE.selection(player);
            h.m_246336_(sel != null && sel.sizeX() == 6 && sel.sizeZ() == 2, "the outline: " + sel);

            // The outline crosses lo_claim at x 2..4 and lo_plot at x 6..7 within their z 1..4,
            // and lies wholly inside lo_prot; only the claim and the plot may be listed. The ids
            // are sorted so the check does not depend on list order.
            List<com.tortavik.bsp_region_guard.api.ClaimService.Nearby> near = Claims.INSTANCE.claimsNear(level, sel);
            List<String> ids = near.stream().map(com.tortavik.bsp_region_guard.api.ClaimService.Nearby::id).sorted().toList();
            h.m_246336_(ids.equals(List.of("lo_claim", "lo_plot")),
                    "claims and plots under the outline, not protected regions: " + ids);
            com.tortavik.bsp_region_guard.api.ClaimService.Nearby mine = near.stream()
                    .filter(n -> n.id().equals("lo_claim")).findFirst().orElseThrow();
            // For the player's claim, the entry carries the owner's UUID, a non-empty owner name
            // and bounds equal to the region's.
            h.m_246336_(player.m_20148_().equals(mine.owner()) && !mine.ownerName().isEmpty()
                    && mine.bounds().equals(claim.bounds()), "with owner and bounds");

            // An admin keeps the plain selection tool and the commands.
            h.m_246336_(Claims.landOfficeOnOutline(player), "a player's finished outline opens the Land Office");
            // The player and the admin get opposite answers from landOfficeOnOutline and
            // buysByCommand; with claims turned off the player gets false too, and claims are
            // turned back on before the purchase.
            h.m_277053_(Claims.landOfficeOnOutline(admin), "an admin with bypass on drawing regions is left alone");
            h.m_246336_(!Claims.buysByCommand(player) && Claims.buysByCommand(admin),
                    "players buy at the office; admins keep the commands");
            allowClaims(false);
            h.m_277053_(Claims.landOfficeOnOutline(player), "not where claims are not allowed");
            allowClaims(true);

            // A purchase posts an event carrying the claim's bounds.
            fund(player, 10L);
            // The 10 funded exactly pays lo_plot's price of 10, and the posted event's bounds must
            // equal the plot's.
            h.m_246336_(answer(h, then -> Claims.INSTANCE.purchasePlot(player, "lo_plot", then)).ok(), "bought");
            h.m_246336_(bought.get() != null && plot.bounds().equals(bought.get().bounds()),
                    "the purchase event carries the claim's bounds");
        } finally {
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.unregister(listener);
            allowClaims(false);
            store(h).remove("lo_claim");
            store(h).remove("lo_plot");
            store(h).remove("lo_prot");
            BspCore.setAdminNames(new ArrayList<>(previousAdmins));
            player.m_146870_();
            admin.m_146870_();
        }
        h.m_177412_();
    }

    /**
     * A player who was reset is forgotten: every claim they own alone is given up in every
     * world, with no refund. Claims they share stay with their other owners, regions that are
     * not claims keep them, and claims bought after the reset are kept.
     */
    @GameTest(m_177046_ = EMPTY)
    public void a_reset_player_is_forgotten_with_no_refund(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        net.minecraft.server.MinecraftServer server = level.m_7654_();
        // The Nether level may be null, in which case the Nether claim and its check are skipped
        // and the expected number of claims given up drops from 4 to 3.
        ServerLevel nether = server.m_129880_(Level.f_46429_);
        UUID gone = UUID.randomUUID();
        UUID friend = UUID.randomUUID();
        // Every claim's boughtAt is set relative to this time: 60 s and 1 s before it, 5 s after
        // it (close enough to count as before) and 60 s after it (kept).
        long resetMs = System.currentTimeMillis();
        // The admin plot: bought at its starting price, owners and members to be cleared.
        Region plot = new Region("rs_plot", level.m_46472_(),
                Cuboid.of(h.m_177449_(new BlockPos(1, 1, 1)), h.m_177449_(new BlockPos(3, 3, 3))),
                RegionType.CLAIM);
        plot.addOwner(gone);
        plot.addMember(friend);
        plot.typeData().m_128359_("origin", "plot");
        // originalPrice is the price the plot returns to sale at; after the reset its boughtFor
        // must read 0 and its price 100.
        ClaimData.set(plot, "originalPrice", 100L);
        ClaimData.set(plot, "boughtFor", 100L);
        ClaimData.set(plot, "boughtAt", resetMs - 60_000L); // bought before the reset
        // An outlined plot: gone entirely.
        Region open = new Region("rs_open", level.m_46472_(),
                Cuboid.of(h.m_177449_(new BlockPos(5, 1, 1)), h.m_177449_(new BlockPos(7, 3, 3))),
                RegionType.CLAIM);
        open.addOwner(gone);
        open.typeData().m_128359_("origin", "open");
        ClaimData.set(open, "boughtFor", 50L);
        // A claim they share: it stays with the other owner, who keeps what they paid.
        Region shared = new Region("rs_shared", level.m_46472_(),
                Cuboid.of(h.m_177449_(new BlockPos(1, 1, 5)), h.m_177449_(new BlockPos(3, 3, 7))),
                RegionType.CLAIM);
        shared.addOwner(friend);
        shared.addOwner(gone);
        ClaimData.set(shared, "boughtFor", 40L);
        // The same, but bought by the reset player: the claim stays, their payment is cleared
        // and the purchase date kept.
        Region boughtShared = new Region("rs_bought_shared", level.m_46472_(),
                Cuboid.of(h.m_177449_(new BlockPos(9, 1, 5)), h.m_177449_(new BlockPos(10, 3, 7))),
                RegionType.CLAIM);
        boughtShared.addOwner(gone);
        boughtShared.addOwner(friend);
        // rs_bought_shared records both pieces and coins paid; after the reset both must read 0
        // while its boughtAt stays, whereas rs_shared keeps its 40.
        ClaimData.set(boughtShared, "boughtFor", 80L);
        ClaimData.set(boughtShared, "boughtCoins", 9L);
        ClaimData.set(boughtShared, "boughtAt", resetMs - 1_000L); // bought before the reset
        // A protected region of theirs: not their claim, untouched.
        Region area = new Region("rs_area", level.m_46472_(),
                Cuboid.of(h.m_177449_(new BlockPos(1, 1, 9)), h.m_177449_(new BlockPos(3, 3, 10))),
                RegionType.PROTECTED);
        area.addOwner(gone);
        // Bought only seconds after the reset's time, within what clocks may disagree by:
        // still given up.
        Region skewed = new Region("rs_skew", level.m_46472_(),
                Cuboid.of(h.m_177449_(new BlockPos(5, 1, 9)), h.m_177449_(new BlockPos(7, 3, 10))),
                RegionType.CLAIM);
        skewed.addOwner(gone);
        ClaimData.set(skewed, "boughtAt", resetMs + 5_000L);
        // A friend's claim they are a member of.
        Region friends = new Region("rs_friend", level.m_46472_(),
                Cuboid.of(h.m_177449_(new BlockPos(5, 1, 5)), h.m_177449_(new BlockPos(7, 3, 7))),
                RegionType.CLAIM);
        friends.addOwner(friend);
        friends.addMember(gone);
        // Bought a minute after the reset: kept.
        Region fresh = new Region("rs_new", level.m_46472_(),
                Cuboid.of(h.m_177449_(new BlockPos(9, 1, 1)), h.m_177449_(new BlockPos(10, 3, 3))),
                RegionType.CLAIM);
        fresh.addOwner(gone);
        ClaimData.set(fresh, "boughtAt", resetMs + 60_000L);
        // A claim in the Nether: the give-up reaches every world.
        Region far = nether == null ? null : new Region("rs_nether", nether.m_46472_(),
                Cuboid.of(new BlockPos(9_001, 60, 9_001), new BlockPos(9_003, 62, 9_003)),
                RegionType.CLAIM);
        if (far != null) far.addOwner(gone);

        // All overworld regions go into this level's store, while the Nether claim goes into the
        // Nether's own store, so forget must reach both.
        for (Region r : List.of(plot, open, shared, boughtShared, area, skewed, friends, fresh)) {
            store(h).add(r);
        }
        if (far != null) RegionStore.get(nether).add(far);
        // 7 copper of coins waiting for the offline player.
        PendingCoins.refund(server, gone, 7L);

        // Collects ClaimAbandonedEvents for rs_ ids only; one is expected per claim given up.
        List<com.tortavik.bsp_region_guard.api.event.ClaimAbandonedEvent> events = new ArrayList<>();
        java.util.function.Consumer<com.tortavik.bsp_region_guard.api.event.ClaimAbandonedEvent> listener = e -> {
            if (e.claimId().startsWith("rs_")) events.add(e); // only this test's claims
        };
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.addListener(
                net.minecraftforge.eventbus.api.EventPriority.NORMAL, false,
                com.tortavik.bsp_region_guard.api.event.ClaimAbandonedEvent.class, listener);
        try {
            h.m_246336_(PendingCoins.owed(server, gone) == 7L, "coins wait for the offline player");

            // Expected counts follow the setup: rs_plot, rs_open and rs_skew, plus rs_nether when
            // present, are owned by the reset player alone and bought no later than the skew
            // allows, so 3 or 4 are given up; rs_shared, rs_bought_shared and rs_friend stay but
            // lose them; the 7 pending copper are dropped.
            PlayerForget.Result done = PlayerForget.forget(server, gone, "rg_reset", resetMs);
            int claims = far != null ? 4 : 3;
            h.m_246336_(done.claimsGivenUp() == claims && done.regionsLeft() == 3 && done.coinsDropped() == 7L,
                    "given up " + claims + ", left 3, dropped 7: " + done);

            // The admin plot: back on sale at its original price, owners, members and
            // purchase record cleared.
            h.m_246336_(plot.type() == RegionType.PLOT_FOR_SALE && plot.owners().isEmpty() && plot.members().isEmpty()
                    && ClaimData.price(plot) == 100L && ClaimData.boughtFor(plot) == 0L
                    && store(h).get("rs_plot") == plot, "the admin plot is back on sale at its price, owners and members cleared");
            // The outlined plot: gone.
            h.m_277053_(store(h).has("rs_open"), "the outlined claim is removed");
            // The shared claim: they leave it, the other owner keeps it and what they paid.
            h.m_246336_(shared.owners().equals(Set.of(friend)) && store(h).has("rs_shared")
                    && ClaimData.boughtFor(shared) == 40L, "a co-owned claim stays with the other owner, who keeps what they paid");
            // The shared claim they paid for: the other owner keeps it, their payment is cleared.
            h.m_246336_(boughtShared.owners().equals(Set.of(friend)) && ClaimData.boughtFor(boughtShared) == 0L
                            && ClaimData.boughtCoins(boughtShared) == 0L
                            && ClaimData.boughtAt(boughtShared) == resetMs - 1_000L,
                    "a co-owned claim the reset player bought: their payment cleared, the date kept");
            // Their protected region: not a claim, not theirs to give up.
            h.m_246336_(area.isOwner(gone), "a region that is not a claim keeps them");
            // The claim bought seconds after the reset: given up.
            h.m_277053_(store(h).has("rs_skew"), "a claim only seconds 'after' the reset (clocks) is given up");
            // The reset player was only a member of rs_friend, so they are taken off it while the
            // friend stays owner.
            h.m_246336_(friends.members().isEmpty() && friends.isOwner(friend), "taken off a friend's claim");
            // The claim bought after the reset: theirs to keep.
            h.m_246336_(fresh.isOwner(gone) && store(h).has("rs_new"), "a claim bought after the reset is kept");
            // When the Nether is absent far is null and this check passes without looking.
            h.m_246336_(far == null || !RegionStore.get(nether).has("rs_nether"), "every world, the Nether too");
            h.m_246336_(PendingCoins.owed(server, gone) == 0L, "the waiting coins are dropped");

            // Every give-up posts an abandon event.
            h.m_246336_(events.size() == claims, "one abandon event per claim given up: " + events.size());
            // Every event must be a system abandon with a refund of 0, carrying a player entity
            // whose UUID is the reset player's although no such player joined the test; forget is
            // then run again and must find nothing and post no more events.
            for (com.tortavik.bsp_region_guard.api.event.ClaimAbandonedEvent e : events) {
                h.m_246336_(e.system() && e.refund() == 0L && gone.equals(e.getEntity().m_20148_())
                                && e.getEntity().m_20194_() != null,
                        "a system abandon, no refund, the owner (a fake player) as its player: " + e.claimId());
            }

            // Run again: nothing is left to give up, and nothing happens twice.
            h.m_246336_(PlayerForget.forget(server, gone, "rg_reset", resetMs).nothing() && events.size() == claims,
                    "a repeat finds nothing");
        } finally {
            // The listener goes first, then every id the test added is removed, whether or not
            // forget already removed it, and coins still owed to the reset UUID are cleared.
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.unregister(listener);
            for (String id : List.of("rs_plot", "rs_open", "rs_shared", "rs_bought_shared", "rs_area", "rs_skew", "rs_friend", "rs_new")) {
                store(h).remove(id);
            }
            if (far != null) RegionStore.get(nether).remove("rs_nether");
            PendingCoins.forget(server, gone);
        }
        h.m_177412_();
    }

    /** A purchase caught by a reset is answered with an error, and nothing changes. */
    @GameTest(m_177046_ = EMPTY)
    public void a_purchase_in_flight_is_dropped_by_a_reset(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        ServerPlayer buyer = TestPlayers.mockServerPlayer(h);
        allowClaims(true);
        Region plot = new Region("rs_inflight", level.m_46472_(),
                Cuboid.of(h.m_177449_(new BlockPos(1, 1, 1)), h.m_177449_(new BlockPos(4, 4, 4))),
                RegionType.PLOT_FOR_SALE);
        ClaimData.set(plot, "price", 50L);
        store(h).add(plot);
        BspCore.holdChargeAnswers(true);
        try {
            // Price 50 against 100 in the bank; the callback writes into got directly because the
            // reply is held.
            fund(buyer, 100L);
            java.util.concurrent.atomic.AtomicReference<ClaimResult> got = new java.util.concurrent.atomic.AtomicReference<>();
            Claims.INSTANCE.purchasePlot(buyer, "rs_inflight", got::set);
            h.m_246336_(got.get() == null, "waiting for the bank");

            // The reset runs while the charge is held, so the released answer must name the reset;
            // the plot stays for sale and the 50 charged stays gone: 100 - 50 = 50.
            PlayerForget.forget(level.m_7654_(), buyer.m_20148_(), buyer.m_36316_().getName(), System.currentTimeMillis());
            BspCore.releaseChargeAnswers();

            // The buyer is answered with an error and the plot is untouched; the charge is
            // not refunded either.
            h.m_246336_(got.get() != null && !got.get().ok() && got.get().message().contains("reset"),
                    "answered: nothing bought: " + (got.get() == null ? null : got.get().message()));
            h.m_246336_(plot.type() == RegionType.PLOT_FOR_SALE && plot.owners().isEmpty(), "the plot is still for sale");
            h.m_246336_(BspCore.balance(buyer) == 50L, "nothing paid back into the bank (the reset wiped the bank the money came from)");
            // And the hold on the plot is gone.
            ClaimResult next = Claims.INSTANCE.quotePlot(buyer, "rs_inflight");
            // The next quote no longer reports a purchase going through, which shows the hold
            // ended with the error answer.
            h.m_277053_(next.message().contains("still going through"), "no hold left: " + next.message());
        } finally {
            BspCore.holdChargeAnswers(false);
            allowClaims(false);
            store(h).remove("rs_inflight");
            buyer.m_146870_();
        }
        h.m_177412_();
    }

    /**
     * The reset listener is registered by event class name: missing classes and non-events
     * register nothing, a named event is heard with its getters read by reflection, it only
     * registers once, and it can be stopped.
     */
    @GameTest(m_177046_ = EMPTY)
    public void the_reset_listener_is_found_by_class_name(GameTestHelper h) {
        net.minecraft.server.MinecraftServer server = h.m_177100_().m_7654_();
        // The fake event's class name is what listenForPlayerReset receives; registering it twice
        // and posting once must reach the listener exactly once.
        String fake = FakeResetEvent.class.getName();
        // The server listens to BSP-Core's own event if this BSP-Core has it.
        h.m_246336_(BspCore.isListeningForPlayerReset(
                        "com.tortavik.bsp_core.api.event.PlayerResetEvent$Forgotten") == BspCore.hasPlayerResetEvent(),
                "the server's start listens to BSP-Core's event when this BSP-Core has it (has it: "
                        + BspCore.hasPlayerResetEvent() + ")");

        // The listener records its five arguments in order (server, player UUID, name, reset time
        // and origin), which the check below compares with the posted event's values.
        List<Object[]> heard = new ArrayList<>();
        BspCore.PlayerResetListener record = (s, player, name, resetMs, origin) ->
                heard.add(new Object[]{s, player, name, resetMs, origin});
        try {
            // A class name that does not load and a class that is not an event, String, both
            // return false, and the missing class is not remembered as listened to.
            h.m_277053_(BspCore.listenForPlayerReset("com.tortavik.bsp_core.api.event.NoSuchResetEvent", record),
                    "no event class: nothing registered");
            h.m_277053_(BspCore.isListeningForPlayerReset("com.tortavik.bsp_core.api.event.NoSuchResetEvent"),
                    "and nothing remembered");
            h.m_277053_(BspCore.listenForPlayerReset(String.class.getName(), record),
                    "not an event: nothing registered");

            // Both calls return true; the second registers nothing more, which the single entry in
            // heard after one post confirms.
            h.m_246336_(BspCore.listenForPlayerReset(fake, record), "registered by class name");
            h.m_246336_(BspCore.listenForPlayerReset(fake, record), "a second start registers nothing more");

            UUID who = UUID.randomUUID();
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                    new FakeResetEvent(server, who, "rg_reset", 42L, true));
            h.m_246336_(heard.size() == 1, "heard once: " + heard.size());
            Object[] got = heard.get(0);
            h.m_246336_(got[0] == server && who.equals(got[1]) && "rg_reset".equals(got[2])
                    && Long.valueOf(42L).equals(got[3]) && Boolean.TRUE.equals(got[4]), "the getters are read by reflection");

            // After stopping, a second post with 43 and false is not heard and isListening turns
            // false; finally stops again so a failed check leaves no listener behind.
            BspCore.stopListeningForPlayerReset(fake);
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                    new FakeResetEvent(server, who, "rg_reset", 43L, false));
            h.m_246336_(heard.size() == 1 && !BspCore.isListeningForPlayerReset(fake),
                    "unregistered: not heard again");
        } finally {
            BspCore.stopListeningForPlayerReset(fake);
        }
        h.m_177412_();
    }
}
