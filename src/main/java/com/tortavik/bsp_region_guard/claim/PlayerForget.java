/*
 * Removes a reset player from Region Guard claims and plots for sale on every server level, then
 * drops their banked refunds. forget first drops any purchase hold for the account, then walks
 * each level's RegionStore. A sole owner of a claim bought at or before the cutoff abandons it
 * through Claims with no refund. Co-owners and members are removed from the region, and the store
 * is touched. The Result counts each outcome, and onForgotten logs it only when something changed.
 */
package com.tortavik.bsp_region_guard.claim;

import com.tortavik.bsp_region_guard.BSPRegionGuard;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionStore;
import com.tortavik.bsp_region_guard.region.RegionType;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * A player was reset on this server. Claims they own alone are given up with no refund, they leave every other
 * claim or plot for sale they own or belong to, and coins the mod was holding for them are dropped.
 *
 * Only Region Guard claims and plots for sale are touched; claims bought after the reset are left alone.
 */
public final class PlayerForget {

    /**
     * Slack added to the reset time, so a claim bought just around the reset still counts as bought before it.
     */
    public static final long CLOCK_GRACE_MS = 10_000;

    private PlayerForget() {}

    /**
     * Counts returned by forget: claims abandoned, regions the account was removed from, and
     * copper dropped from PendingCoins.
     */
    public record Result(int claimsGivenUp, int regionsLeft, long coinsDropped) {
        public boolean nothing() {
            // True only when all three counts are zero, which lets onForgotten skip logging.
            return claimsGivenUp == 0 && regionsLeft == 0 && coinsDropped == 0;
        }
    }

    /**
     * Runs the reset for a player and logs what it cost, if anything.
     */
    public static void onForgotten(MinecraftServer server, UUID account, String name, long forgottenAtMs, boolean restore) {
        Result forgotten = forget(server, account, name, forgottenAtMs);
        if (forgotten.nothing()) return;

        BSPRegionGuard.LOGGER.info("Player reset of {} ({}): gave up {} claim(s) with no refund, left {} region(s), dropped {} copper of waiting coins",
                name, account, forgotten.claimsGivenUp(), forgotten.regionsLeft(), forgotten.coinsDropped());
    }

    /** The act itself; a reset time of zero or less counts every claim as bought before it. */
    public static Result forget(MinecraftServer server, UUID account, String name, long forgottenAtMs) {
        int abandoned = 0;
        int cleared = 0;
        // Cutoff for "bought before the reset". For example, a reset at 1_000_000 ms gives
        // 1_010_000, so a claim bought at 1_005_000 still counts as older. A reset time of 0 or
        // less gives Long.MAX_VALUE, so no claim is skipped.
        long cutoff = forgottenAtMs <= 0 ? Long.MAX_VALUE : forgottenAtMs + CLOCK_GRACE_MS;

        // A purchase still waiting for the bank is dropped along with the rest.
        if (Claims.INSTANCE.dropHoldForReset(account, cutoff)) {
            BSPRegionGuard.LOGGER.info("Player reset of {} ({}): their purchase waiting for the bank was dropped", name, account);
        }

        for (ServerLevel level : server.m_129785_()) {
            RegionStore store = RegionStore.get(level);
            // The loop iterates over a copy, so that changes made to the store during the loop
            // don't disturb iteration.
            for (Region region : new ArrayList<>(store.all())) {
                // Skip regions already removed or replaced while this loop ran.
                if (store.get(region.id()) != region) continue;
                // Region types other than CLAIM and PLOT_FOR_SALE are never touched.
                if (region.type() != RegionType.CLAIM && region.type() != RegionType.PLOT_FOR_SALE) continue;

                boolean owner = region.isOwner(account);
                // Regions the account neither owns nor belongs to are skipped.
                if (!owner && !region.isMember(account)) continue;
                // Claims bought after the reset stay theirs.
                boolean claim = region.type() == RegionType.CLAIM;
                if (claim && ClaimData.boughtAt(region) > cutoff) continue;

                // A sole owner gives the claim up; a co-owner or member just leaves it.
                if (owner && claim && region.owners().size() == 1) {
                    // Only a true result counts toward claimsGivenUp; either way the loop moves on
                    // without removing the account here.
                    if (Claims.INSTANCE.abandonWithoutRefund(level, region.id(), account, name)) abandoned++;
                    continue;
                }
                // When the account is the first listed owner of a shared claim, the boughtFor and
                // boughtCoins entries are removed from typeData before the account leaves.
                if (owner && claim && account.equals(region.owners().iterator().next())) {
                    region.typeData().m_128473_("boughtFor");
                    region.typeData().m_128473_("boughtCoins");
                }
                // Both removals run whether the account was an owner or a member. store.touch then
                // records the change, and the region counts once in regionsLeft.
                region.removeOwner(account);
                region.removeMember(account);
                store.touch(region);
                cleared++;
            }
        }

        // Banked coins are dropped after the region pass, and the amount returned becomes
        // coinsDropped.
        long dropped = PendingCoins.forget(server, account);
        return new Result(abandoned, cleared, dropped);
    }

}
