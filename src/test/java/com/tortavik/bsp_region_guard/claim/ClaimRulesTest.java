/*
 * Checks the rules a purchase must pass and what is left behind when one fails. A failed quote or
 * buy must leave the bank and region unchanged. A held charge is refunded if the price changes.
 * Outlines must fit inside an area and within its size bounds. Claim limits are set per world, per
 * area and by rank. A pending buy blocks others, refunds follow the configured percentage, and
 * prices are worded by coin tier.
 */
package com.tortavik.bsp_region_guard.claim;

import static org.junit.jupiter.api.Assertions.*;

import com.tortavik.bsp_core.api.BspCoins;
import com.tortavik.bsp_core.registry.ModItems;
import com.tortavik.bsp_region_guard.RegionGuardConfig;
import com.tortavik.bsp_region_guard.compat.BspCore;
import com.tortavik.bsp_region_guard.compat.LuckPermsBridge;
import com.tortavik.bsp_region_guard.region.RegionType;

import java.util.List;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.node.types.InheritanceNode;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import standin.luckperms.LuckPermsStandIn;

/** The rules purchases rest on: quote and recheck, limits, holds, refunds, coin tiers and the wording of prices. */
class ClaimRulesTest extends ClaimGame {

    @Test
    void quoteAndRecheckProblemsLeaveBalanceAndRegion() {
        define("lot", 0, 0, 9, 9);
        run("/rg sale lot 300");
        bank(player, 100);
        assertTrue(run("/claim quote nowhere").contains("That plot is not for sale."));
        // Quote and buy give the same shortfall message, and the failed buy takes nothing: the
        // balance stays 100.
        assertTrue(run("/claim quote lot").contains("That plot costs 300 pieces; your bank holds 100 pieces."));
        assertTrue(run("/claim buy lot").contains("That plot costs 300 pieces; your bank holds 100 pieces."));
        assertEquals(100, balance(player));
        bank(player, 200);
        BspCore.holdChargeAnswers(true);
        run("/claim buy lot");
        // The price changes while the charge is held. On release the purchase is rejected and the
        // 300 goes back (100 + 200 = 300), and the lot keeps no owner.
        run("/rg sale lot 400");
        BspCore.releaseChargeAnswers();
        assertTrue(player.received.contains("chat: The price of lot changed. The 300 pieces went back to your bank."));
        assertEquals(300, balance(player));
        assertEquals(RegionType.PLOT_FOR_SALE, region("lot").type());
        assertTrue(region("lot").owners().isEmpty());

        define("field", 20, 20, 40, 40);
        run("/rg open field 1 5 10");
        // Each outline starts at 21,21. 18,22 reaches outside field, which starts at 20. 23,23
        // gives 3 x 3, below 5. 35,35 gives 15 x 15, above 10.
        for (String[] c : new String[][] {{"18 64 22", "Your outline must lie inside field."},
                {"23 64 23", "A plot must be at least 5 x 5 blocks."},
                {"35 64 35", "A plot may be at most 10 x 10 blocks."}}) {
            run("move 21 64 21");
            run("/rg pos1");
            run("move " + c[0]);
            run("/rg pos2");
            assertTrue(run("/claim buy field").contains(c[1]), c[1]);
        }
        // None of the three rejected outlines created a claim or charged anything.
        assertEquals(List.of(), Claims.INSTANCE.claimsOf(player.m_284548_(), player.m_20148_()));
        assertEquals(300, balance(player));
    }

    @Test
    void claimLimitWithAndWithoutRanks() {
        define("a", 0, 0, 4, 4);
        define("b", 10, 0, 14, 4);
        run("/rg sale a 1");
        run("/rg sale b 1");
        bank(player, 10);
        assertTrue(run("/rg plotlimit __global__ 1").contains("A player may own 1 plot in this world"));
        run("/claim buy a");
        assertTrue(run("/claim buy b").contains("You already own 1 claim here; your limit is 1."));
        // Only plot a was charged: 10 − 1 = 9.
        assertEquals(9, balance(player));
        assertEquals(RegionType.PLOT_FOR_SALE, region("b").type());
        RegionGuardConfig.CLAIM_LIMITS_BY_RANK.set(List.of("VIP:2"));
        LuckPerms lp = LuckPermsStandIn.register();
        // The bridge is reset before and after the rank lookup, so the registered LuckPerms is
        // seen here and not carried into other tests.
        LuckPermsBridge.reset();
        try {
            lp.getUserManager().loadUser(player.m_20148_(), "Tester").join().data()
                    .add(InheritanceNode.builder(lp.getGroupManager().createAndLoadGroup("vip").join()).build());
            // The vip group membership matches the VIP:2 entry and raises the limit from 1 to 2.
            assertTrue(run("/claim list").contains("Your claims here: a (1 of 2)"));
            assertTrue(run("/claim buy b").contains("You bought b for 1 piece."));
        } finally {
            LuckPermsStandIn.unregister();
            LuckPermsBridge.reset();
        }
        run("/claim abandon b");
        define("zone", 0, 0, 30, 30);
        run("/rg plotlimit zone 1");
        run("/rg plotlimit __global__ none");
        // With the world limit removed, the area limit of zone, which covers both a and b, still
        // refuses b while a is owned.
        assertTrue(run("/claim quote b").contains("You already own 1 plot inside zone; its limit is 1."));
    }

    @Test
    void holdBlocksTheBuyerAndOthersUntilTheBankAnswers() {
        define("lot", 0, 0, 9, 9);
        run("/rg sale lot 50");
        ServerPlayer bob = join("Bob");
        bank(bob, 50);
        bank(player, 50);
        BspCore.holdChargeAnswers(true);
        as(bob, "/claim buy lot");
        // Bob's purchase is held, so Tester is refused as another buyer and is not charged.
        assertTrue(run("/claim buy lot").contains("Someone else is buying lot right now."));
        assertEquals(50, balance(player));
        BspCore.releaseChargeAnswers();
        assertTrue(region("lot").isOwner(bob.m_20148_()));
        assertTrue(run("/claim buy lot").contains("That plot is not for sale."));
    }

    @Test
    void refundPercentages() {
        define("lot", 0, 0, 9, 9);
        run("/rg sale lot 250");
        bank(player, 250);
        RegionGuardConfig.CLAIM_REFUND_PERCENT.set(30);
        run("/claim buy lot");
        // 30% of 250 is 75.
        assertTrue(run("/claim abandon lot").contains("You gave up lot; your bank gets 75 pieces back."));
        assertEquals(75, balance(player));
        RegionGuardConfig.CLAIM_REFUND_PERCENT.set(0);
        run("/rg sale lot 75");
        run("/claim buy lot");
        // At 0% nothing is refunded, the reply names no amount, and the bank stays at 75 − 75 = 0.
        assertTrue(run("/claim abandon lot").contains("You gave up lot."));
        assertEquals(0, balance(player));
    }

    @Test
    void coinTiersChangeAndWording() {
        RegionGuardConfig.CLAIM_CURRENCY.set("coins");
        define("lot", 0, 0, 9, 9);
        assertTrue(run("/rg sale lot 1").contains("lot is for sale at 1 copper coin."));
        assertTrue(run("/rg cointier lot gold").contains("lot prices in gold coins."));
        // Only copper, gold and default are accepted, so silver is refused with that list.
        assertTrue(run("/rg cointier lot silver").contains("Coin tiers: copper, gold, or default."));
        assertTrue(run("/rg sale lot 2").contains("lot is for sale at 2 gold coins."));
        player.m_150109_().m_36054_(new ItemStack(ModItems.COINS.get("copper"), 3));
        // A gold coin counts as 2 copper here, so 2 gold needs 4 copper and 3 is short; nothing is
        // taken.
        assertTrue(run("/claim buy lot").contains("That plot costs 2 gold coins; you carry coins worth 3 copper."));
        assertEquals(3, BspCoins.worth(player));
        assertEquals(RegionType.PLOT_FOR_SALE, region("lot").type());
        player.m_150109_().m_36054_(new ItemStack(ModItems.COINS.get("copper"), 2));
        assertTrue(run("/claim buy lot").contains("You bought lot for 2 gold coins."));
        assertEquals(1, BspCoins.worth(player));
        // After 2 more copper (5 in all), buying takes 4 and leaves 1, and the 4 copper paid is
        // stored on the region.
        assertEquals(4, ClaimData.boughtCoins(region("lot")));
        RegionGuardConfig.CLAIM_CURRENCY.set("pieces");
        // Once the lot is owned it cannot be put on sale, whatever the currency.
        assertTrue(run("/rg sale lot 1").contains("lot is already owned"));
        // With the currency back to pieces, the lot's tier words the price as pieces, singular for
        // 1.
        assertEquals("1 piece", Prices.text(Prices.tier(region("lot")), 1));
    }
}
