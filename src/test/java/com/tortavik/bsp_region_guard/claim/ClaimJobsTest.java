/*
 * Walks through each job in the claim economy end to end, using the fixture's commands and
 * helpers. Admin jobs are putting plots up for sale, opening areas, coin tiers, plot limits, buyer
 * flags, looks and refusing plots. Player jobs are buying with bank pieces or coins, managing a
 * claim, enlarging it and abandoning it. Resets, season ends, and wiping and restoring backups are
 * posted or run the same way, and each step is checked by its reply text and by the stored region
 * state.
 */
package com.tortavik.bsp_region_guard.claim;

import static org.junit.jupiter.api.Assertions.*;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.api.BspCoins;
import com.tortavik.bsp_core.api.BspStoreCredit;
import com.tortavik.bsp_core.api.event.PlayerResetEvent;
import com.tortavik.bsp_core.api.event.SeasonEvent;
import com.tortavik.bsp_region_guard.RegionGuardConfig;
import com.tortavik.bsp_region_guard.api.event.ClaimAbandonedEvent;
import com.tortavik.bsp_region_guard.api.event.ClaimPurchasedEvent;
import com.tortavik.bsp_region_guard.client.BannedHereScreen;
import com.tortavik.bsp_region_guard.client.ClaimScreen;
import com.tortavik.bsp_region_guard.client.PlotBoughtScreen;
import com.tortavik.bsp_region_guard.compat.BspCore;
import com.tortavik.bsp_region_guard.region.RegionStore;
import com.tortavik.bsp_region_guard.region.RegionType;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;

import org.junit.jupiter.api.Test;

/** Each job of the claim economy, done as an admin or a player would. */
class ClaimJobsTest extends ClaimGame {

    @Test
    void adminPutsAPlotUpForSaleAndTakesItOff() {
        define("lot", 0, 0, 9, 9);
        assertTrue(run("/rg sale lot 300").contains("lot is for sale at 300 pieces."));
        // A price of 0 takes the lot off sale, and the region stays PROTECTED rather than becoming
        // a plot.
        assertTrue(run("/rg sale lot 0").contains("lot is not for sale."));
        assertEquals(RegionType.PROTECTED, region("lot").type());
    }

    @Test
    void adminOpensAnAreaForBuying() {
        define("field", 20, 20, 40, 40);
        // Arguments are the price per block, then the smallest and largest side, so the stored
        // maximum is the last number, 20.
        assertTrue(run("/rg open field 2 5 20").contains("field is open for buying at 2 pieces per block. Plots in field are 5 to 20 blocks a side."));
        assertEquals(RegionType.OPEN_FOR_BUYING, region("field").type());
        assertEquals(20, ClaimData.maxSize(region("field")));
    }

    @Test
    void adminSetsACoinTier() {
        define("lot", 0, 0, 9, 9);
        run("/rg sale lot 300");
        // The tier is stored even while the currency is pieces; the reply says it applies once the
        // currency is switched to coins.
        assertTrue(run("/rg cointier lot gold").contains("lot will price in gold coins once claims.currency is coins."));
        RegionGuardConfig.CLAIM_CURRENCY.set("coins");
        assertTrue(run("/claim list").contains("lot  10 x 10  300 gold coins"));
    }

    @Test
    void adminLimitsPlotsPerPlayerInAnArea() {
        define("field", 20, 20, 40, 40);
        assertTrue(run("/rg plotlimit field 1").contains("A player may own 1 plot inside field."));
        assertEquals(1, ClaimData.plotLimit(region("field")));
    }

    @Test
    void adminChoosesTheFlagsBuyersMaySet() {
        define("lot", 0, 0, 9, 9);
        // Unknown names are reported and dropped, so only build is stored as a flag buyers may
        // set.
        assertTrue(run("/rg plotflags lot build nonsense").contains("Buyers of lot may set: build (not flags, ignored: nonsense)"));
        assertEquals(List.of("build"), ClaimFlags.allowedFor(RegionStore.get(player.m_284548_()), region("lot")));
    }

    @Test
    void adminGivesAPlotItsLook() {
        define("lot", 0, 0, 9, 9);
        assertTrue(run("/rg look lot colour #12AB34").contains("lot now shows the arrow in #12AB34"));
        assertEquals(0x12AB34, PlotLook.of(region("lot")).colour());
    }

    @Test
    void adminRefusesPlotsInAWorld() {
        define("lot", 0, 0, 9, 9);
        run("/rg sale lot 300");
        // Denying claims in the PvP world also blocks quotes on a lot that was already for sale.
        assertTrue(run("/rg claims pvp deny").contains("Plots are refused in minecraft:overworld (a PvP world)."));
        assertTrue(run("/claim quote lot").contains("Claims are not allowed in this world."));
    }

    @Test
    void buyPlotWithBankPieces() {
        define("lot", 0, 0, 9, 9);
        run("/rg sale lot 300");
        bank(player, 1000);
        assertTrue(run("/rg claims list").contains("No claims in minecraft:overworld."));
        List<ClaimPurchasedEvent> bought = heard(ClaimPurchasedEvent.class);
        run("move 3 64 3");
        assertTrue(run("/claim here").contains("lot is for sale: 300 pieces. /claim buy lot"));
        assertTrue(run("/claim quote lot").contains("lot costs 300 pieces (10 x 10)."));
        // From here on the bank's charge answers are held. The first buy gets no reply, and a
        // second buy is turned away while the first is pending.
        BspCore.holdChargeAnswers(true);
        assertEquals("", run("/claim buy lot"));
        assertTrue(run("/claim buy lot").contains("Your last purchase is still going through"));
        // The charge has already left the bank (1000 − 300 = 700), but the lot stays PLOT_FOR_SALE
        // until the answer is released.
        assertEquals(700, balance(player));
        assertEquals(RegionType.PLOT_FOR_SALE, region("lot").type());
        BspCore.releaseChargeAnswers();
        assertTrue(player.received.contains("chat: You bought lot for 300 pieces."));
        assertEquals(RegionType.CLAIM, region("lot").type());
        assertTrue(region("lot").isOwner(player.m_20148_()));
        assertEquals(1, bought.size());
        assertEquals(300, bought.get(0).price());
        // The screen is opened on the next tick, not during the command.
        game.tick();
        assertInstanceOf(PlotBoughtScreen.class, Minecraft.m_91087_().f_91080_);
        assertTrue(run("/claim here").contains("You are in lot (yours)"));
        // With one claim owned, the test expects the default limit here to read as 3.
        assertTrue(run("/claim list").contains("Your claims here: lot (1 of 3)"));
        assertTrue(run("/rg claims list").contains("Claims in minecraft:overworld (1):\n  lot  Tester"));
    }

    @Test
    void playersCommandsOnTheirClaim() {
        define("lot", 0, 0, 9, 9);
        run("/rg sale lot 10");
        run("/rg plotflags lot pvp");
        run("/rg flag lot deny-place minecraft:tnt");
        bank(player, 10);
        assertTrue(run("/claim buy lot").contains("You bought lot for 10 pieces."));
        ServerPlayer bob = join("Bob");
        // Admins bypass claim rules, so Bob must lose admin before his block breaks are checked
        // against the claim's flags.
        BSPConfig.ADMINS.set(List.of("Tester")); // Bob is no admin here: admins bypass
        assertTrue(run("/claim add lot Bob").contains("1 added to lot."));
        assertTrue(region("lot").isMember(bob.m_20148_()));
        BlockPos pos = new BlockPos(2, 64, 2);
        var level = player.m_284548_();
        // post returns false when the break is not cancelled: Bob, as a member, may break while
        // build is unset.
        assertFalse(MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, level.m_8055_(pos), bob)));
        assertTrue(run("/claim flag lot build deny members").contains("lot build for members set to deny."));
        // After build is denied for members, the same break is cancelled.
        assertTrue(MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, level.m_8055_(pos), bob)));
        // Only flags listed by /rg plotflags (here pvp) may be set by the owner, so fly is refused
        // with that list.
        assertTrue(run("/claim flag lot fly allow").contains("You may set these flags on this claim: pvp"));
        assertTrue(run("/claim flag lot pvp deny").contains("lot pvp set."));
        // A placed Shatter Totem inside the claim blocks further pvp changes.
        BspCore.recordPlacedTotem(level, bob.m_20148_(), new BlockPos(5, 64, 5), 1);
        assertTrue(run("/claim flag lot pvp deny").contains("A Shatter Totem stands in this claim"));
        assertTrue(run("/claim remove lot Bob").contains("1 removed from lot."));
        assertFalse(region("lot").isMember(bob.m_20148_()));
        run("move 3 64 3");
        // The deny-place rule set on the lot makes the banned list non-empty at 3,64,3, and the
        // next tick opens the banned screen.
        assertFalse(run("/claim banned").contains("Nothing is banned"));
        game.tick();
        assertInstanceOf(BannedHereScreen.class, Minecraft.m_91087_().f_91080_);
        run("/claim gui");
        game.tick();
        assertInstanceOf(ClaimScreen.class, Minecraft.m_91087_().f_91080_);
        assertTrue(run("/claim tool").contains("Plot tool given."));
    }

    @Test
    void buyGroundInOpenAreaWithCoinsEnlargeAndAbandon() {
        RegionGuardConfig.CLAIM_CURRENCY.set("coins");
        define("field", 20, 20, 40, 40);
        run("/rg open field 2 5 20");
        run("/rg cointier field gold");
        run("/claim tool");
        BspCoins.give(player, 500);
        // With the plot tool, breaking and using set the two corners. 22..27 on both axes gives 6
        // x 6 = 36 blocks, and at 2 gold each that is 72 gold.
        run("break 22 64 22");
        run("use 27 64 27");
        assertTrue(run("/claim quote field").contains("6 x 6 blocks at 2 gold coins each: 72 gold coins."));
        assertTrue(run("/claim buy field").contains("You bought field-tester-1 for 72 gold coins."));
        // 500 − 356 = 144 copper for 72 gold, so in this world one gold coin is worth 2 copper.
        assertEquals(356, BspCoins.worth(player));
        assertEquals("field", region("field-tester-1").parentId());
        run("use 29 64 28");
        // The new corner 29,28 makes the plot 8 x 7 = 56 blocks: 20 extra blocks at 2 gold = 40
        // gold = 80 copper, leaving 356 − 80 = 276.
        assertTrue(run("/claim enlarge field-tester-1").contains("field-tester-1 is now 8 x 7; you paid 40 gold coins for the extra ground."));
        assertEquals(276, BspCoins.worth(player));
        assertEquals(56, region("field-tester-1").bounds().sizeX() * region("field-tester-1").bounds().sizeZ());
        List<ClaimAbandonedEvent> gone = heard(ClaimAbandonedEvent.class);
        // Total paid was 144 + 80 = 224 copper, and the refund of 112 is half of that, so 276 +
        // 112 = 388.
        assertTrue(run("/claim abandon field-tester-1").contains("You gave up field-tester-1; you get coins worth 112 copper back."));
        assertEquals(388, BspCoins.worth(player));
        assertNull(region("field-tester-1"));
        assertEquals(112, gone.get(0).refund());
    }

    @Test
    void abandonedCoinsWaitForTheOwnersNextLogin() {
        RegionGuardConfig.CLAIM_CURRENCY.set("coins");
        define("lot", 0, 0, 9, 9);
        run("/rg sale lot 30");
        ServerPlayer bob = join("Bob");
        BspCoins.give(bob, 30);
        assertTrue(as(bob, "/claim buy lot").contains("You bought lot for 30 copper coins."));
        // Bob leaves before the plot is abandoned, so his refund cannot be put in his inventory.
        game.server.m_6846_().leave(bob);
        // Half of the 30 copper price, 15, is owed to Bob; the lot goes back on sale at its old
        // price of 30.
        assertTrue(run("/claim abandon lot").contains("You gave up lot; the owner gets coins worth 15 copper back."));
        assertEquals(RegionType.PLOT_FOR_SALE, region("lot").type());
        assertEquals(30, ClaimData.price(region("lot")));
        assertEquals(15, PendingCoins.owed(game.server, bob.m_20148_()));
        // Rejoining under the same name gives the same id, and the owed 15 copper is paid on login
        // and cleared to 0.
        ServerPlayer back = join("Bob");
        assertEquals(15, BspCoins.worth(back));
        assertEquals(0, PendingCoins.owed(game.server, bob.m_20148_()));
        assertTrue(back.received.contains("chat: Region Guard paid you coins worth 15 copper back for a plot you gave up or lost."));
    }

    @Test
    void resetsPostedByBspCore() {
        define("lot", 0, 0, 9, 9);
        run("/rg sale lot 100");
        bank(player, 300);
        run("/claim buy lot");
        ServerPlayer bob = join("Bob");
        run("/claim add lot Bob");
        // A reset of a member only drops that membership; the claim itself stays.
        MinecraftForge.EVENT_BUS.post(new PlayerResetEvent.Forgotten(game.server, bob.m_20148_(), "Bob", System.currentTimeMillis(), true));
        assertFalse(region("lot").isMember(bob.m_20148_()));
        assertEquals(RegionType.CLAIM, region("lot").type());
        // A reset of the owner puts the lot back on sale without a refund: the bank stays at 300 −
        // 100 = 200.
        MinecraftForge.EVENT_BUS.post(new PlayerResetEvent.Forgotten(game.server, player.m_20148_(), "Tester", System.currentTimeMillis(), true));
        assertEquals(RegionType.PLOT_FOR_SALE, region("lot").type());
        assertEquals(200, balance(player));

        run("/claim buy lot");
        // Store credit spent on the lot makes the season end undo the claim and return the 2
        // credit.
        BspStoreCredit.spend(game.server, player.m_20148_(), "minecraft:overworld", "lot", 2);
        MinecraftForge.EVENT_BUS.post(new SeasonEvent.Ended(game.server, 4, true, true));
        assertEquals(RegionType.PLOT_FOR_SALE, region("lot").type());
        assertEquals(2, BspStoreCredit.credit(game.server, player.m_20148_()));
        // Bought again without store credit, the claim survives the next season end.
        run("/claim buy lot");
        MinecraftForge.EVENT_BUS.post(new SeasonEvent.Ended(game.server, 4, true, true));
        assertEquals(RegionType.CLAIM, region("lot").type());
    }

    @Test
    void wipeBackupsAndRestore() {
        define("lot", 0, 0, 9, 9);
        run("/rg sale lot 100");
        bank(player, 100);
        run("/claim buy lot");
        String asked = run("/rg claims wipe");
        // The prompt ends with the confirmation code, which is cut out below as the text after the
        // last space.
        assertTrue(asked.contains("this removes 1 claim of 1 player in THIS world only"), asked);
        // A wrong code leaves everything in place.
        assertTrue(run("/rg claims wipe 99999").contains("Wrong code. Nothing was wiped."));
        String code = asked.substring(asked.lastIndexOf(' ') + 1);
        String wiped = run("/rg claims wipe " + code);
        assertTrue(wiped.contains("Wiped 1 claims in minecraft:overworld. Backup: claims-overworld-"), wiped);
        assertNull(region("lot"));
        String file = ClaimWipe.backups(game.server).get(0);
        assertTrue(run("/rg claims backups").contains(file));
        assertTrue(run("/rg claims restore " + file).contains("Restored 1 claim into minecraft:overworld."));
        assertTrue(region("lot").isOwner(player.m_20148_()));
        // Restoring again skips the lot, because its id already exists after the first restore.
        assertTrue(run("/rg claims restore " + file).contains("Restored 0 claims into minecraft:overworld, skipped 1 whose id already exists."));
    }
}
