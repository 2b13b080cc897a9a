/*
 * Resets Region Guard's world state when a season ends with a reset: claims are given up without
 * refund, owners and members are stripped from plots for sale, and waiting purchases and coins are
 * dropped. onSeasonEnded moves the work onto the server thread, and handle checks the per-world
 * Mark so a season number is acted on only once. reset then walks every level's RegionStore and
 * asks the swappable Refunder for store credit on each claim before abandoning it. The counts are
 * gathered into a Result that handle logs. Mark lives once per server, so every dimension shares
 * one record of the last season answered.
 */
package com.tortavik.bsp_region_guard.claim;

import com.mojang.authlib.GameProfile;
import com.tortavik.bsp_region_guard.BSPRegionGuard;
import com.tortavik.bsp_region_guard.compat.BspCore;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionStore;
import com.tortavik.bsp_region_guard.region.RegionType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * Clears Region Guard's claims, sold plots, waiting purchases and waiting coins
 * when a season is reset, asking BSP-Core to give back store credit for claims.
 */
public final class SeasonForget {
    private SeasonForget() {}

    /** What the reset touched. */
    public record Result(
            int claimsGivenUp,
            int plotsCleared,
            int holdsDropped,
            long coinsDropped,
            int ticketsGiven,
            List<String> creditUnknown) {

        /**
         * Only the four reset counts are checked, so a Result with tickets or unknown-credit
         * claims but no other changes still reports nothing.
         */
        public boolean nothing() {
            return claimsGivenUp == 0 && plotsCleared == 0 && holdsDropped == 0 && coinsDropped == 0;
        }
    }

    /** Credits a claim's store credit back to its owner: tickets handed over, or -1 when
     *  the mod could not tell, or -2 when this BSP-Core cannot give credit back at all. */
    @FunctionalInterface
    public interface Refunder {
        /**
         * Any other return, such as 0 or another negative, is ignored by reset.
         */
        int refund(MinecraftServer server, String dimension, String regionId);
    }

    /**
     * Every claim reset uses this shared static refunder until setRefunder swaps it.
     */
    private static Refunder refunder = BspCore::seasonRefundClaim;

    /** Replaces the refunder. Returns the old one. */
    public static Refunder setRefunder(Refunder r) {
        // The old refunder is returned so a caller can put it back after a temporary swap.
        Refunder old = refunder;
        refunder = r;
        return old;
    }

    /**
     * Season end event: only a season reset is acted on, on the server thread,
     * for every region and player.
     */
    public static void onSeasonEnded(MinecraftServer server, int endedNumber, boolean seasonReset, boolean origin) {
        // An event without a reset, or with no server, does nothing and records nothing in the
        // Mark.
        if (!seasonReset || server == null) return;
        // When this check fails, the same call is queued through server.execute with seasonReset
        // fixed to true, so the work below only runs on the branch where the check passes.
        if (!server.m_18695_()) {
            // Run on the server thread.
            server.execute(() -> onSeasonEnded(server, endedNumber, true, origin));
            return;
        }
        // Both predicates accept everything, so every region in every level and every player is
        // reset.
        handle(server, endedNumber, origin, region -> true, player -> true);
    }

    /**
     * Resets the matching regions and players at most once per season number.
     * Returns null when this season's reset was already handled.
     */
    @Nullable
    public static Result handle(
            MinecraftServer server, int endedNumber, boolean origin, Predicate<Region> regions, Predicate<UUID> players) {
        Mark mark = Mark.get(server);
        // Non-positive season numbers are never deduplicated; for example, with lastEnded 5,
        // season 5 returns null but season 6 runs and records 6.
        if (endedNumber > 0 && mark.lastEnded == endedNumber) {
            // This season's reset was already handled.
            BSPRegionGuard.LOGGER.info(
                    "Season reset (season {} ended) heard again: Region Guard already gave the claims up here", endedNumber);
            return null;
        }
        Result r = reset(server, regions, players);
        // The mark is set only after reset returns, so an exception outside reset's per-region
        // catch leaves the old number and lets a later event try again.
        mark.lastEnded = endedNumber;
        mark.m_77762_();
        BSPRegionGuard.LOGGER.info(
                "Season reset (season {} ended{}): gave up {} claim(s) with no refund, cleared {} plot(s) for sale,"
                        + " dropped {} purchase(s) waiting for the bank and {} copper of waiting coins;"
                        + " BSP-Core gave back {} store credit ticket(s)",
                endedNumber,
                origin ? ", typed here" : "",
                r.claimsGivenUp(),
                r.plotsCleared(),
                r.holdsDropped(),
                r.coinsDropped(),
                r.ticketsGiven());
        // One warning per claim whose refunder answered -1, in the order the claims were visited.
        for (String claim : r.creditUnknown()) {
            BSPRegionGuard.LOGGER.warn(
                    "Season reset: claim {} was paid partly with store credit before BSP-Core kept which tickets paid;"
                            + " give its buyer a ticket by hand",
                    claim);
        }
        return r;
    }

    /**
     * Gives up every matching claim without refund (asking BSP-Core for store
     * credit back), clears owners and members from matching plots for sale, and
     * drops waiting purchases and coins of the matching players.
     */
    public static Result reset(MinecraftServer server, Predicate<Region> regions, Predicate<UUID> players) {
        // Holds are dropped before any region is visited.
        int holds = Claims.INSTANCE.dropHoldsForSeasonReset(players);
        int givenUp = 0;
        int cleared = 0;
        int tickets = 0;
        boolean noRefund = false;
        List<String> unknown = new ArrayList<>();
        for (ServerLevel level : server.m_129785_()) {
            RegionStore store = RegionStore.get(level);
            String dimension = level.m_46472_().m_135782_().toString();
            // Iterates over a copy because abandoning claims changes the store; the identity check
            // below skips any region removed or replaced since the copy was taken.
            for (Region r : new ArrayList<>(store.all())) {
                // Per-region try: one failing region must not stop the rest.
                if (store.get(r.id()) != r || !regions.test(r)) continue;
                RegionType was = r.type();
                try {
                    if (was == RegionType.CLAIM) {
                        // The first owner, or NOBODY when the claim has no owners.
                        UUID owner = r.owners().stream().findFirst().orElse(NOBODY);
                        // Credit is asked for before the claim is abandoned, and any tickets count
                        // even if the abandon below returns false.
                        int back = refunder.refund(server, dimension, r.id());
                        if (back > 0) tickets += back;
                        else if (back == -1) unknown.add(dimension + " " + r.id());
                        else if (back == BspCore.NO_SEASON_REFUND) noRefund = true;
                        // givenUp rises only when abandonWithoutRefund reports success.
                        if (Claims.INSTANCE.abandonWithoutRefund(level, r.id(), owner, nameOf(server, owner)))
                            givenUp++;
                    } else if (was == RegionType.PLOT_FOR_SALE && (!r.owners().isEmpty() || !r.members().isEmpty())) {
                        // The sets are copied before removal so they are not changed while being
                        // iterated.
                        for (UUID u : new ArrayList<>(r.owners())) r.removeOwner(u);
                        for (UUID u : new ArrayList<>(r.members())) r.removeMember(u);
                        store.touch(r);
                        cleared++;
                    }
                } catch (RuntimeException e) {
                    BSPRegionGuard.LOGGER.error(
                            "Season reset: could not give up or clear region {} in {}; check it by hand",
                            r.id(),
                            dimension,
                            e);
                    // A claim still counts as given up if, after the failure, it is gone or no
                    // longer a CLAIM; tickets already added stay counted.
                    Region now = store.get(r.id());
                    if (was == RegionType.CLAIM && (now == null || now.type() != RegionType.CLAIM)) givenUp++;
                }
            }
        }
        // Logged at most once per reset, and only when at least one claim was given up.
        if (noRefund && givenUp > 0)
            BSPRegionGuard.LOGGER.warn(
                    "Season reset: this BSP-Core cannot give store credit back for claims; tickets that paid for claims were not returned");
        // PendingCoins.forgetAll runs here, after all levels, so coins are dropped last; the
        // unknown list is copied into the Result.
        return new Result(
                givenUp,
                cleared,
                holds,
                PendingCoins.forgetAll(server, players),
                tickets,
                List.copyOf(unknown));
    }

    /** Stands in for the owner of a claim that has none. */
    private static final UUID NOBODY = new UUID(0L, 0L);

    /** A player's name for the claim log; blank when their name is not on record here. */
    private static String nameOf(MinecraftServer server, UUID player) {
        // The fallback owner gets a fixed label instead of a cache lookup.
        if (NOBODY.equals(player)) return "[season reset]";
        GameProfileCache cache = server.m_129927_();
        return cache == null
                ? ""
                : cache.m_11002_(player).map(GameProfile::getName).orElse("");
    }

    /** The world's memory of the last season answered for. */
    static final class Mark extends SavedData {
        /**
         * The storage key that get uses to load and create the mark.
         */
        private static final String NAME = "bsp_region_guard_season_reset";
        int lastEnded;

        /**
         * Fetched from the one level that m_129783_ returns, not from each level, so one number
         * covers the whole server.
         */
        static Mark get(MinecraftServer server) {
            return server.m_129783_().m_8895_().m_164861_(Mark::load, Mark::new, NAME);
        }

        private static Mark load(CompoundTag tag) {
            Mark m = new Mark();
            m.lastEnded = tag.m_128451_("lastEnded");
            return m;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            // Written under the same key that load reads.
            tag.m_128405_("lastEnded", lastEnded);
            return tag;
        }
    }

    /** The season number the world last answered a reset for; 0 if it never has. */
    public static int lastEnded(MinecraftServer server) {
        // A mark that was created new and never set reads 0.
        return Mark.get(server).lastEnded;
    }

    /** Sets the recorded season number of the last reset answered for. */
    public static void setLastEnded(MinecraftServer server, int ended) {
        // Setting a lower number lets a season run again; for example, setting 4 lets the next
        // season-5 event reset again.
        Mark m = Mark.get(server);
        m.lastEnded = ended;
        m.m_77762_();
    }
}
