/*
 * Sells and manages land claims: it lists plots and open areas and quotes prices, takes payment,
 * and turns land into claims that can later be enlarged or given up. Every purchase runs through
 * quote, then `pay`, then a recheck, then a complete step. A quote runs the same problem checks as
 * the recheck, so the buyer is told about a problem before any money moves. Bank payments are
 * asynchronous, so a per-buyer `Hold` in `holds` blocks both overlapping purchases and a second
 * purchase by the same buyer until the bank answers. Resets may drop holds mid-flight through
 * `resetHolds`, and the bank callback consults that map before anything else. Coin payments run
 * synchronously and take no hold.
 */
package com.tortavik.bsp_region_guard.claim;

import com.tortavik.bsp_region_guard.BSPRegionGuard;
import com.tortavik.bsp_region_guard.RegionGuardConfig;
import com.tortavik.bsp_region_guard.api.ClaimResult;
import com.tortavik.bsp_region_guard.api.ClaimService;
import com.tortavik.bsp_region_guard.api.Cuboid;
import com.tortavik.bsp_region_guard.api.event.ClaimAbandonedEvent;
import com.tortavik.bsp_region_guard.api.event.ClaimPurchasedEvent;
import com.tortavik.bsp_region_guard.compat.BspCore;
import com.tortavik.bsp_region_guard.compat.LuckPermsBridge;
import com.tortavik.bsp_region_guard.flag.Flag;
import com.tortavik.bsp_region_guard.flag.FlagContext;
import com.tortavik.bsp_region_guard.flag.FlagRegistry;
import com.tortavik.bsp_region_guard.flag.State;
import com.tortavik.bsp_region_guard.flag.StateFlag;
import com.tortavik.bsp_region_guard.protection.TotemRule;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionQuery;
import com.tortavik.bsp_region_guard.region.RegionStore;
import com.tortavik.bsp_region_guard.region.RegionType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/// The claims service: listings and quotes, buying plots and ground in open areas, enlarging and
/// giving up claims, and the flags an owner may set on a claim.
///
/// Every purchase goes through the same paying code, whether it is paid at the bank or in coins,
/// and every answer says whether it succeeded, which claim it concerns and what it cost.
public final class Claims implements ClaimService {

    /**
     * The single shared instance; the private constructor keeps the hold maps from being split
     * across copies.
     */
    public static final Claims INSTANCE = new Claims();

    /// How long a hold keeps other buyers off the land and the buyer from starting another purchase.
    private static final long HOLD_MS = 60_000;

    private static final String BUSY = "Your last purchase is still going through; try again in a moment.";

    private Claims() {}

    // --- quoting: answer questions, never money -----------------------------------------------

    private static Listing listing(Region r) {
        // The final flag is true only for open areas, so one record type can describe both plots
        // and open ground.
        return new Listing(r.id(), r.name(), r.bounds(),
                ClaimData.price(r), ClaimData.costPerBlock(r),
                ClaimData.minSize(r), ClaimData.maxSize(r),
                r.type() == RegionType.OPEN_FOR_BUYING);
    }

    @Override
    public List<Listing> plotsForSale(ServerLevel level) {
        // Regions without bounds are skipped, so a listing always has an outline to show.
        List<Listing> out = new ArrayList<>();
        for (Region r : RegionStore.get(level).all()) {
            if (r.type() == RegionType.PLOT_FOR_SALE && r.bounds() != null) out.add(listing(r));
        }
        return out;
    }

    @Override
    public List<Listing> openAreas(ServerLevel level) {
        List<Listing> out = new ArrayList<>();
        for (Region r : RegionStore.get(level).all()) {
            if (r.type() == RegionType.OPEN_FOR_BUYING && r.bounds() != null) out.add(listing(r));
        }
        return out;
    }

    @Override
    public List<Listing> plotsForSale(ServerLevel level, BlockPos office) {
        // The office-specific variants filter in the same way, then keep only what `OfficeLists`
        // says that office lists.
        OfficeLists lists = OfficeLists.get(level);
        List<Listing> out = new ArrayList<>();
        for (Region r : RegionStore.get(level).all()) {
            if (r.type() == RegionType.PLOT_FOR_SALE && r.bounds() != null && lists.lists(office, r))
                out.add(listing(r));
        }
        return out;
    }

    @Override
    public List<Listing> openAreas(ServerLevel level, BlockPos office) {
        OfficeLists lists = OfficeLists.get(level);
        List<Listing> out = new ArrayList<>();
        for (Region r : RegionStore.get(level).all()) {
            if (r.type() == RegionType.OPEN_FOR_BUYING && r.bounds() != null && lists.lists(office, r))
                out.add(listing(r));
        }
        return out;
    }

    @Override
    public boolean listedAt(ServerLevel level, BlockPos office, String regionId) {
        // An unknown id, or a region that is neither for sale nor open, is never reported as
        // listed, whatever the office lists.
        Region r = RegionStore.get(level).get(regionId);
        return r != null && (r.type() == RegionType.PLOT_FOR_SALE || r.type() == RegionType.OPEN_FOR_BUYING)
                && OfficeLists.get(level).lists(office, r);
    }

    @Override
    public List<String> claimsOf(ServerLevel level, UUID player) {
        // Counts only claims in this level's store, so the same player's claims in other
        // dimensions are not returned.
        List<String> out = new ArrayList<>();
        for (Region r : RegionStore.get(level).all()) {
            if (r.type() == RegionType.CLAIM && r.isOwner(player)) out.add(r.id());
        }
        return out;
    }

    @Override
    public int claimLimit(ServerPlayer player) {
        // The global region's plot limit overrides the config default when it is zero or more; a
        // negative value means it is unset. Example: -1 gives the config value, 3 by default.
        int own = ClaimData.plotLimit(RegionStore.get(player.serverLevel()).global());
        int limit = own >= 0 ? own : RegionGuardConfig.getOr(RegionGuardConfig.CLAIM_MAX_PER_PLAYER, 3);
        // Rank entries are "group:number". Ranks can only raise the limit, because of the
        // `Math.max`. Example: base 3 and a player in group vip with entry "vip:5" gives 5.
        // Entries without a colon or with a non-numeric count are skipped.
        List<? extends String> byRank = RegionGuardConfig.getOr(RegionGuardConfig.CLAIM_LIMITS_BY_RANK, List.of());
        if (byRank != null && !byRank.isEmpty() && LuckPermsBridge.isPresent()) {
            Set<String> groups = LuckPermsBridge.groupsOf(player.getUUID());
            for (String entry : byRank) {
                int colon = entry.indexOf(':');
                if (colon < 0) continue;
                // Config group names are lowercased before the lookup; the names `groupsOf`
                // returns are compared as they are.
                String group = entry.substring(0, colon).trim().toLowerCase(java.util.Locale.ROOT);
                try {
                    int n = Integer.parseInt(entry.substring(colon + 1).trim());
                    if (groups.contains(group)) limit = Math.max(limit, n);
                } catch (NumberFormatException ignored) {}
            }
        }
        return limit;
    }

    @Override
    public boolean claimsAllowedIn(ServerLevel level) {
        return TotemRule.claimsAllowedIn(level);
    }

    @Override
    public boolean paysInCoins() {
        return Prices.coins();
    }

    @Override
    public String priceText(ServerLevel level, String regionId, long amount) {
        // An unknown region id passes null to `Prices.tier`.
        return Prices.text(Prices.tier(RegionStore.get(level).get(regionId)), amount);
    }

    // --- buying and selling ---------------------------------------------------------------------

    /// A purchase waiting on the bank: the land it concerns and who is buying it.
    private record Hold(ResourceKey<Level> dimension, @Nullable String plotId, @Nullable Cuboid ground,
                        UUID buyer, long since) {
        /**
         * True while the hold is younger than `HOLD_MS`. Example: a hold taken 59 999 ms ago is
         * live; one taken 60 000 ms ago is not.
         */
        boolean live() {
            return System.currentTimeMillis() - since < HOLD_MS;
        }

        /**
         * These accessors return the fields just as the generated record accessors would.
         */
        public @Nullable String plotId() {
            return plotId;
        }

        public @Nullable Cuboid ground() {
            return ground;
        }
    }

    /**
     * At most one hold per buyer. The bank path puts the hold and removes it with `remove(key,
     * value)`, so a callback never removes a newer hold for the same buyer.
     */
    private final Map<UUID, Hold> holds = new HashMap<>();

    /// The answers owed for holds dropped by a reset while the bank was being charged. Keyed by
    /// identity, because the [Hold] record compares by content and two buys of one plot must not
    /// share an answer.
    private final Map<Hold, String> resetHolds = new IdentityHashMap<>();

    /// A player is being reset: a hold taken at or before `before` is dropped, and the purchase is
    /// answered with the reset message when the bank replies. Returns whether a hold was dropped.
    public boolean dropHoldForReset(UUID player, long before) {
        // Only a hold at or before the reset instant is dropped; a purchase started after the
        // reset stays in `holds`.
        Hold h = holds.get(player);
        if (h != null && h.since() <= before) {
            // The conditional remove avoids dropping a different hold that replaced `h` meanwhile.
            // The stored message is read back by `pay`'s bank callback, which answers with it.
            holds.remove(player, h);
            resetHolds.put(h, "Your player was reset; nothing was bought.");
            return true;
        }
        return false;
    }

    /// Same, for the whole season.
    public int dropHoldsForSeasonReset(java.util.function.Predicate<UUID> who) {
        int n = 0;
        // Iterates over a copy, because removing from `holds` during a direct iteration over its
        // values would fail.
        for (Hold h : new ArrayList<>(holds.values())) {
            // The remove must succeed before the hold is counted, so a hold already answered and
            // removed is not counted again.
            if (who.test(h.buyer()) && holds.remove(h.buyer(), h)) {
                resetHolds.put(h, "The season was reset; nothing was bought.");
                n++;
            }
        }
        return n;
    }

    private boolean busy(ServerPlayer player) {
        // An expired hold does not make the buyer busy, even though it may still sit in `holds`.
        Hold h = holds.get(player.getUUID());
        return h != null && h.live();
    }

    /// Why another buyer's live hold on this plot or on overlapping ground in this dimension blocks
    /// the purchase, or null. Holds expire after [#HOLD_MS].
    private @Nullable String heldByOther(ServerLevel level, @Nullable String plotId,
                                         @Nullable Cuboid ground, UUID buyer) {
        // Skips the buyer's own hold, expired holds and holds in other dimensions. Ground is
        // compared at full height, so two outlines on the same columns clash whatever y range was
        // selected.
        for (Hold h : holds.values()) {
            if (h.buyer().equals(buyer) || !h.live() || !h.dimension().equals(level.dimension())) continue;
            // An enlarge hold carries both the claim id and its ground, so it blocks a purchase of
            // the same id and of overlapping ground.
            if (plotId != null && plotId.equals(h.plotId()))
                return "Someone else is buying " + plotId + " right now.";
            if (ground != null && h.ground() != null && fullHeight(level, ground).intersects(fullHeight(level, h.ground())))
                return "Someone else is buying ground there right now.";
        }
        return null;
    }

    /// Charge the buyer, re-check the purchase once the bank answers, then either complete it or pay
    /// the money back if something changed. The hold is taken before the bank is called, so no
    /// second purchase of the buyer or of the same land can start while the charge is out.
    /// A non-null `tier` means the price is paid in coins from the inventory instead of at the bank.
    private void pay(ServerPlayer player, Hold hold, @Nullable String tier, long price, String reason,
                     java.util.function.Supplier<String> recheck, java.util.function.Supplier<ClaimResult> complete,
                     java.util.function.Consumer<ClaimResult> then) {
        // The coin path never touches `holds`, because it finishes before returning.
        if (tier != null) {
            payCoins(player, hold, tier, price, reason, recheck, complete, then);
            return;
        }
        UUID buyer = player.getUUID();
        // The hold goes in before `charge`, because the callback may come later and
        // `busy`/`heldByOther` must already see it.
        holds.put(buyer, hold);
        java.util.function.Consumer<Boolean> answered = paid -> {
            // Removing the hold first means that whatever happens next, the buyer can start
            // another purchase.
            holds.remove(buyer, hold);
            // The reset check runs before the `paid` check, so a reset answer replaces both the
            // success and the failure message. The entry is removed here, so each dropped hold is
            // answered once.
            String reset = resetHolds.remove(hold);
            // A reset dropped this hold while the bank was answering: nothing is bought and nothing
            // is paid back.
            if (reset != null) {
                BSPRegionGuard.LOGGER.info("{} for {} was answered after a reset: nothing bought, nothing paid back", reason, buyer);
                then.accept(new ClaimResult(false, reset, hold.plotId(), price));
                return;
            }
            // A refused charge needs no refund, because nothing was taken.
            if (!paid) {
                then.accept(new ClaimResult(false,
                        "The bank did not take " + BspCore.money(price) + ": your balance is too low, or the bank could not be reached. Nothing was bought.",
                        hold.plotId(), price));
                return;
            }
            ClaimResult result;
            try {
                // The recheck runs only after the money is taken, so land or a price that changed
                // while the bank answered leads to a refund instead of a purchase.
                String problem = recheck.get();
                if (problem != null) {
                    payBack(player.server, buyer, price, "refund, " + reason);
                    result = new ClaimResult(false, problem + " The " + BspCore.money(price) + " went back to your bank.",
                            hold.plotId(), price);
                } else {
                    result = complete.get();
                }
            } catch (RuntimeException e) {
                BSPRegionGuard.LOGGER.error("Completing {} for {} failed after payment; paying back",
                        reason, player.getGameProfile().getName(), e);
                payBack(player.server, buyer, price, "refund, " + reason);
                result = new ClaimResult(false, "Something went wrong; the " + BspCore.money(price)
                        + " went back to your bank.", hold.plotId(), price);
            }
            then.accept(result);
        };
        try {
            BspCore.charge(player, price, reason, answered);
        } catch (RuntimeException e) {
            holds.remove(buyer, hold);
            BSPRegionGuard.LOGGER.warn("Charging {} for {} failed: {}", player.getGameProfile().getName(), reason, e.toString());
            then.accept(ClaimResult.fail("The bank is not available right now. Nothing was bought."));
        }
    }

    /// Pay with coins in the inventory: re-check, take the coins, then complete the purchase. Nothing
    /// is waited on, so no hold is taken; if completing fails the coins are given back.
    private void payCoins(ServerPlayer player, Hold hold, String tier, long price, String reason,
                          java.util.function.Supplier<String> recheck, java.util.function.Supplier<ClaimResult> complete,
                          java.util.function.Consumer<ClaimResult> then) {
        // The recheck runs before the coins are taken, so a refused purchase takes no coins and
        // needs no refund.
        String problem = recheck.get();
        if (problem != null) {
            then.accept(new ClaimResult(false, problem, hold.plotId(), price));
            return;
        }
        // `worth` is the amount actually taken from the inventory; the same amount is given back
        // on failure, and `addPaid` records it.
        long worth = Prices.worth(tier, price);
        if (!BspCore.payCoins(player, worth)) {
            then.accept(new ClaimResult(false,
                    "You need " + Prices.text(tier, price) + " (or " + Prices.worthText(worth) + ") in your inventory; "
                            + Prices.holding(player, tier) + ". Nothing was bought.",
                    hold.plotId(), price));
            return;
        }
        ClaimResult result;
        try {
            result = complete.get();
        } catch (RuntimeException e) {
            BSPRegionGuard.LOGGER.error("Completing {} for {} failed after payment in coins; giving them back",
                    reason, player.getGameProfile().getName(), e);
            BspCore.giveCoins(player, worth);
            result = new ClaimResult(false, "Something went wrong; your coins were given back.",
                    hold.plotId(), price);
        }
        then.accept(result);
    }

    /**
     * Bank payments add the price to "boughtFor" and coin payments add the coin worth to
     * "boughtCoins". Repeated enlargements accumulate in the same key; `abandon` pays back a
     * percentage of each.
     */
    private static void addPaid(Region claim, @Nullable String tier, long price) {
        if (tier == null) {
            claim.typeData().putLong("boughtFor", saturatedAdd(ClaimData.boughtFor(claim), price));
        } else {
            claim.typeData().putLong("boughtCoins", saturatedAdd(ClaimData.boughtCoins(claim), Prices.worth(tier, price)));
        }
    }

    /// `Long.MAX_VALUE` when the sum overflows, rather than a negative amount.
    static long saturatedAdd(long a, long b) {
        // Overflow happened when the sum's sign differs from both inputs. Example:
        // `Long.MAX_VALUE` + 1 wraps to `Long.MIN_VALUE`; both XORs are then negative, so the
        // result is `Long.MAX_VALUE`.
        long sum = a + b;
        return ((a ^ sum) & (b ^ sum)) < 0 ? Long.MAX_VALUE : sum;
    }

    private static void payBack(net.minecraft.server.MinecraftServer server, UUID player, long pieces, String reason) {
        // The credit is asynchronous and its failure is only logged for staff, so a caller's
        // message saying money went back is sent before the bank confirms it.
        BspCore.credit(server, player, pieces, reason, ok -> {
            if (!ok) BSPRegionGuard.LOGGER.error("Could not pay {} back to {} ({}); pay it by hand", BspCore.money(pieces), player, reason);
        });
    }

    /// Blocks times the price per block, `Long.MAX_VALUE` on overflow.
    static long cost(long blocks, long perBlock) {
        try {
            // Example: 120 blocks at 5 gives 600. A product beyond the long range gives
            // `Long.MAX_VALUE` instead of throwing.
            return Math.multiplyExact(blocks, perBlock);
        } catch (java.lang.ArithmeticException e) {
            return Long.MAX_VALUE;
        }
    }

    /// The answer for a buyer who cannot afford a price: what it costs and what the buyer holds.
    private static ClaimResult shortOf(String what, @Nullable String tier, long price, ServerPlayer player, @Nullable String claimId) {
        // The price stays in the result even though it failed, so callers can show the amount.
        return new ClaimResult(false, what + " costs " + Prices.text(tier, price) + "; "
                + Prices.holding(player, tier) + ".", claimId, price);
    }

    // --- buying a plot, and outlining a plot in an open area ----------------------------------

    private @Nullable String plotProblem(ServerLevel level, ServerPlayer player, @Nullable Region plot, String plotId) {
        // The checks run in order: listing, world rule, other buyers' holds, then limits. The
        // first problem found is the one reported.
        if (plot == null || plot.type() != RegionType.PLOT_FOR_SALE || plot.bounds() == null)
            return "That plot is not for sale.";
        if (!claimsAllowedIn(level)) return "Claims are not allowed in this world.";
        String held = heldByOther(level, plotId, null, player.getUUID());
        if (held != null) return held;
        // Passing the plot lets `overLimit` skip the plot's own limit, so a plot that carries a
        // per-player limit does not count against itself.
        return overLimit(player, level, plot.bounds(), plot);
    }

    @Override
    public ClaimResult quotePlot(ServerPlayer player, String plotId) {
        ServerLevel level = player.serverLevel();
        Region plot = RegionStore.get(level).get(plotId);
        String problem = plotProblem(level, player, plot, plotId);
        if (problem != null) return ClaimResult.fail(problem);
        long price = ClaimData.price(plot);
        String tier = Prices.tier(plot);
        // Affordability is only checked at quote time; the bank or coin step decides for real.
        if (!Prices.affordable(player, tier, price)) return shortOf("That plot", tier, price, player, plot.id());
        // The text gives the ground size only (x by z), because plots always reach full height.
        return ClaimResult.ok(plot.id() + " costs " + Prices.text(tier, price) + " ("
                + plot.bounds().sizeX() + " x " + plot.bounds().sizeZ() + ").", plot.id(), price);
    }

    @Override
    public void purchasePlot(ServerPlayer player, String plotId, Consumer<ClaimResult> then) {
        // Refusing while busy means one buyer never has two bank charges in flight at once.
        if (busy(player)) {
            then.accept(ClaimResult.fail(BUSY));
            return;
        }
        // Re-running the quote applies every check and the affordability test before money moves.
        ClaimResult quote = quotePlot(player, plotId);
        if (!quote.ok()) {
            then.accept(quote);
            return;
        }
        ServerLevel level = player.serverLevel();
        long price = quote.price();
        // The tier is read from the store again, not parsed from the quote; the recheck then
        // requires that this tier and the quoted price are unchanged.
        String tier = Prices.tier(RegionStore.get(level).get(plotId));
        pay(player, new Hold(level.dimension(), plotId, null, player.getUUID(), System.currentTimeMillis()), tier, price,
                "plot " + plotId + " in " + level.dimension().location(),
                () -> {
                    Region plot = RegionStore.get(level).get(plotId);
                    String problem = plotProblem(level, player, plot, plotId);
                    // A plot re-priced while somebody was paying is bought at the price shown, or not at all.
                    return problem != null ? problem
                            : ClaimData.price(plot) != price || !Objects.equals(Prices.tier(plot), tier)
                            ? "The price of " + plotId + " changed." : null;
                },
                () -> completePlot(level, player, plotId, tier, price), then);
    }

    /**
     * Converts the plot region in place into a claim, so its id, bounds and flags carry over. This
     * only runs after the recheck succeeded, so the plot exists here.
     */
    private ClaimResult completePlot(ServerLevel level, ServerPlayer player, String plotId,
                                     @Nullable String tier, long price) {
        RegionStore store = RegionStore.get(level);
        Region plot = store.get(plotId);
        plot.setType(RegionType.CLAIM);
        plot.addOwner(player.getUUID());
        // "originalPrice" is what `release` restores when the claim is given up, putting the plot
        // back on sale at the same price.
        plot.typeData().putLong("originalPrice", price);
        plot.typeData().remove("price");
        // Totals from a previous owner are cleared before `addPaid`, so the refund basis covers
        // only this purchase.
        plot.typeData().remove("boughtFor");
        plot.typeData().remove("boughtCoins");
        addPaid(plot, tier, price);
        plot.typeData().putLong("boughtAt", System.currentTimeMillis());
        // The "plot" origin later makes `release` put the land back on sale instead of deleting
        // it.
        plot.typeData().putString("origin", "plot");
        store.touch(plot);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new ClaimPurchasedEvent(player, plot.id(), level.dimension(), price, false, plot.bounds()));
        BSPRegionGuard.LOGGER.info("{} bought plot {} in {} for {}",
                player.getGameProfile().getName(), plot.id(), level.dimension().location(), Prices.text(tier, price));
        return ClaimResult.ok("You bought " + plot.id() + " for " + Prices.text(tier, price) + ".", plot.id(), price);
    }

    /// Full-height cuboid for a ground area: a plot reaches from the bottom of the world to the top.
    static Cuboid fullHeight(ServerLevel level, Cuboid ground) {
        // The max build height is exclusive, hence the -1. Example: build range -64 to 320 gives y
        // from -64 to 319.
        return new Cuboid(ground.minX(), level.getMinBuildHeight(), ground.minZ(),
                ground.maxX(), level.getMaxBuildHeight() - 1, ground.maxZ());
    }

    private @Nullable String overLimit(ServerPlayer player, ServerLevel level, Cuboid ground, @Nullable Region plot) {
        // Only claims in this level that have bounds are counted.
        List<Region> owned = new ArrayList<>();
        for (Region r : RegionStore.get(level).all()) {
            if (r.type() == RegionType.CLAIM && r.isOwner(player.getUUID()) && r.bounds() != null) owned.add(r);
        }
        int have = owned.size();
        int limit = claimLimit(player);
        // Example: limit 3 with 3 owned claims is refused; with 2 owned it goes on to the regional
        // limits.
        if (have >= limit)
            return "You already own " + have + " claim" + (have == 1 ? "" : "s") + " here; your limit is "
                    + limit + ".";
        // A region's per-player limit counts the claims whose ground lies inside its outline, not only
        // those whose parent it is.
        for (Region r : RegionStore.get(level).all()) {
            // A negative plot limit means the region sets none. The global region is skipped
            // because `claimLimit` already uses its limit. Only regions whose outline contains the
            // new ground apply.
            int max = ClaimData.plotLimit(r);
            if (max < 0 || r == plot || r.isGlobal() || !r.hasCorners() || !onGround(r.bounds(), ground)) continue;
            // Excluding `r` itself keeps a claim from counting toward its own limit. Example: a
            // region with limit 2 containing two of the player's claims refuses a third there.
            long inside = owned.stream().filter(c -> c != r && onGround(r.bounds(), c.bounds())).count();
            if (inside >= max) return max == 0 ? "Nobody may own a plot inside " + r.name() + "."
                    : "You already own " + inside + " plot" + (inside == 1 ? "" : "s") + " inside "
                    + r.name() + "; its limit is " + max + ".";
        }
        return null;
    }

    /**
     * Compares x and z only, inclusive at the edges; height is ignored because claims are full
     * height.
     */
    static boolean onGround(Cuboid outer, Cuboid inner) {
        return inner.minX() >= outer.minX() && inner.maxX() <= outer.maxX()
                && inner.minZ() >= outer.minZ() && inner.maxZ() <= outer.maxZ();
    }

    private @Nullable String checkOutline(ServerLevel level, Region open, Cuboid ground, @Nullable Region except) {
        Cuboid area = open.bounds();
        // The outline must lie on the open area's columns; edges may touch the area's edges.
        if (area == null || ground.minX() < area.minX() || ground.maxX() > area.maxX()
                || ground.minZ() < area.minZ() || ground.maxZ() > area.maxZ())
            return "Your outline must lie inside " + open.id() + ".";
        // A size of zero or less on the open area falls back to the config values, 5 and 64 by
        // default. The limits apply to each side separately, so 5 x 64 passes while 4 x 10 fails.
        int min = ClaimData.minSize(open) > 0 ? ClaimData.minSize(open) : RegionGuardConfig.getOr(RegionGuardConfig.CLAIM_MIN_SIZE, 5);
        int max = ClaimData.maxSize(open) > 0 ? ClaimData.maxSize(open) : RegionGuardConfig.getOr(RegionGuardConfig.CLAIM_MAX_SIZE, 64);
        if (ground.sizeX() < min || ground.sizeZ() < min)
            return "A plot must be at least " + min + " x " + min + " blocks.";
        if (ground.sizeX() > max || ground.sizeZ() > max)
            return "A plot may be at most " + max + " x " + max + " blocks.";
        // `except` lets an enlarged claim overlap its own old ground. Only claims and plots for
        // sale block; other region types may overlap.
        for (Region other : RegionStore.get(level).intersecting(fullHeight(level, ground))) {
            if (other == open || other == except) continue;
            if (other.type() == RegionType.CLAIM || other.type() == RegionType.PLOT_FOR_SALE)
                return "That overlaps " + other.id() + ".";
        }
        return null;
    }

    private @Nullable String openProblem(ServerLevel level, ServerPlayer player, @Nullable Region open, Cuboid ground) {
        if (open == null || open.type() != RegionType.OPEN_FOR_BUYING || open.bounds() == null)
            return "That is not an open area.";
        if (!claimsAllowedIn(level)) return "Claims are not allowed in this world.";
        // Unlike the plot check, limits come before holds here, so an over-limit buyer is told
        // about the limit even when the ground is also held.
        String limit = overLimit(player, level, ground, null);
        if (limit != null) return limit;
        String held = heldByOther(level, null, ground, player.getUUID());
        if (held != null) return held;
        return checkOutline(level, open, ground, null);
    }

    @Override
    public ClaimResult quoteOpen(ServerPlayer player, String openId, Cuboid ground) {
        ServerLevel level = player.serverLevel();
        Region open = RegionStore.get(level).get(openId);
        String problem = openProblem(level, player, open, ground);
        if (problem != null) return ClaimResult.fail(problem);
        long perBlock = ClaimData.costPerBlock(open);
        // Example: a 10 x 12 outline is 120 blocks; at 5 per block the price is 600.
        long price = cost(ground.area(), perBlock);
        String tier = Prices.tier(open);
        if (!Prices.affordable(player, tier, price))
            return shortOf("That plot (" + ground.area() + " blocks at " + Prices.text(tier, perBlock) + ")", tier, price, player, null);
        return ClaimResult.ok(ground.sizeX() + " x " + ground.sizeZ() + " blocks at "
                + Prices.text(tier, perBlock) + " each: " + Prices.text(tier, price) + ".", null, price);
    }

    @Override
    public void purchaseOpen(ServerPlayer player, String openId, Cuboid ground, Consumer<ClaimResult> then) {
        if (busy(player)) {
            then.accept(ClaimResult.fail(BUSY));
            return;
        }
        ClaimResult quote = quoteOpen(player, openId, ground);
        if (!quote.ok()) {
            then.accept(quote);
            return;
        }
        ServerLevel level = player.serverLevel();
        long price = quote.price();
        String tier = Prices.tier(RegionStore.get(level).get(openId));
        // The hold names no plot, only ground, so it clashes with other buyers' outlines but not
        // with plot ids.
        pay(player, new Hold(level.dimension(), null, ground, player.getUUID(), System.currentTimeMillis()), tier, price,
                "plot in " + openId + " (" + level.dimension().location() + ")",
                () -> {
                    Region open = RegionStore.get(level).get(openId);
                    String problem = openProblem(level, player, open, ground);
                    return problem != null ? problem
                            : cost(ground.area(), ClaimData.costPerBlock(open)) != price
                            || !Objects.equals(Prices.tier(open), tier) ? "The cost per block in " + openId + " changed." : null;
                },
                () -> completeOpen(level, player, openId, ground, tier, price), then);
    }

    private ClaimResult completeOpen(ServerLevel level, ServerPlayer player, String openId, Cuboid ground,
                                     @Nullable String tier, long price) {
        RegionStore store = RegionStore.get(level);
        Region open = store.get(openId);
        // The new claim is full height, and its id comes from `freeId` so it does not collide with
        // an existing region.
        Region claim = new Region(freeId(store, open, player), level.dimension(),
                fullHeight(level, ground), RegionType.CLAIM);
        claim.setName(player.getGameProfile().getName() + "'s plot");
        // One above the open area's priority, and linked to it as parent; `enlargeProblem` follows
        // the parent to find the cost per block.
        claim.setPriority(open.priority() + 1);
        claim.setParentId(open.id());
        claim.addOwner(player.getUUID());
        addPaid(claim, tier, price);
        claim.typeData().putLong("boughtAt", System.currentTimeMillis());
        // The "open" origin makes `release` delete the claim instead of putting it on sale, and
        // allows `enlarge`.
        claim.typeData().putString("origin", "open");
        store.add(claim);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new ClaimPurchasedEvent(player, claim.id(), level.dimension(), price, false, claim.bounds()));
        BSPRegionGuard.LOGGER.info("{} bought {} in {} ({}) for {}",
                player.getGameProfile().getName(), claim.id(), open.id(), level.dimension().location(), Prices.text(tier, price));
        return ClaimResult.ok("You bought " + claim.id() + " for " + Prices.text(tier, price) + ".", claim.id(), price);
    }

    static String freeId(RegionStore store, Region open, ServerPlayer player) {
        // Keeps only lowercase letters, digits and underscores. Example: open "market-square-east"
        // and player "Player_One!" give base "market-squ-player_one", and the first free id
        // "market-squ-player_one-1".
        String name = player.getGameProfile().getName().toLowerCase(java.util.Locale.ROOT)
                .replaceAll("[^a-z0-9_]", "");
        String base = open.id().substring(0, Math.min(10, open.id().length()))
                + "-" + name.substring(0, Math.min(12, name.length()));
        int n = 1;
        // Counts up from 1 until `store.has` says the id is free; a name that filters to nothing
        // still gives ids like "market-squ--1".
        while (true) {
            String id = base + "-" + n;
            if (!store.has(id)) return id;
            n++;
        }
    }

    // --- enlarging and abandoning -------------------------------------------------------------

    private @Nullable String enlargeProblem(ServerLevel level, ServerPlayer player, @Nullable Region claim,
                                            String claimId, Cuboid ground) {
        RegionStore store = RegionStore.get(level);
        if (claim == null || claim.type() != RegionType.CLAIM || claim.bounds() == null)
            return "No claim named '" + claimId + "'.";
        // Admins may enlarge claims they do not own; the payment is still charged to the player
        // calling.
        if (!claim.isOwner(player.getUUID()) && !BspCore.isAdmin(player))
            return "Only the owner can enlarge " + claimId + ".";
        // Bought plots have no parent open area and so no cost per block, which is why only "open"
        // claims qualify.
        if (!"open".equals(ClaimData.origin(claim)) || claim.parentId() == null)
            return "Only plots outlined in an open area can be enlarged.";
        Region open = store.get(claim.parentId());
        if (open == null || open.type() != RegionType.OPEN_FOR_BUYING)
            return "The open area this plot was bought in no longer exists.";
        Cuboid old = claim.bounds();
        // The new outline must contain the old one on all four sides. Example: an old x range of
        // 0..9 requires a new minX of 0 or less and a new maxX of 9 or more.
        if (ground.minX() > old.minX() || ground.maxX() < old.maxX()
                || ground.minZ() > old.minZ() || ground.maxZ() < old.maxZ())
            return "The new outline must contain the whole plot.";
        // Containing the old outline with an equal area means the outline is unchanged.
        if (ground.area() <= old.area()) return "The new outline adds no ground.";
        // Passing both the claim id and the ground checks other buyers for either.
        String held = heldByOther(level, claimId, ground, player.getUUID());
        if (held != null) return held;
        return checkOutline(level, open, ground, claim);
    }

    private static long enlargeCost(RegionStore store, Region claim, Cuboid ground) {
        // Only the added blocks are charged. Example: 10 x 10 to 12 x 10 adds 20 blocks; at 5 per
        // block that is 100.
        return cost(ground.area() - claim.bounds().area(),
                ClaimData.costPerBlock(store.get(claim.parentId())));
    }

    @Override
    public void enlarge(ServerPlayer player, String claimId, Cuboid ground, Consumer<ClaimResult> then) {
        if (busy(player)) {
            then.accept(ClaimResult.fail(BUSY));
            return;
        }
        ServerLevel level = player.serverLevel();
        RegionStore store = RegionStore.get(level);
        Region claim = store.get(claimId);
        String problem = enlargeProblem(level, player, claim, claimId, ground);
        if (problem != null) {
            then.accept(ClaimResult.fail(problem));
            return;
        }
        // Only used for the message; the price comes from `enlargeCost`.
        long added = ground.area() - claim.bounds().area();
        long price = enlargeCost(store, claim, ground);
        String tier = Prices.tier(store.get(claim.parentId()));
        // Enlarging has no separate quote method, so affordability is checked here before `pay`.
        if (!Prices.affordable(player, tier, price)) {
            then.accept(shortOf("Adding " + added + " blocks", tier, price, player, claimId));
            return;
        }
        pay(player, new Hold(level.dimension(), claimId, ground, player.getUUID(), System.currentTimeMillis()), tier, price,
                "enlarging " + claimId + " in " + level.dimension().location(),
                () -> {
                    Region now = RegionStore.get(level).get(claimId);
                    String p = enlargeProblem(level, player, now, claimId, ground);
                    // Like a plot, an extension is bought at the price it was quoted at, or not at all.
                    return p != null ? p
                            : enlargeCost(RegionStore.get(level), now, ground) != price
                            ? "The cost per block changed." : null;
                },
                () -> completeEnlarge(level, player, claimId, ground, tier, price), then);
    }

    private ClaimResult completeEnlarge(ServerLevel level, ServerPlayer player, String claimId, Cuboid ground,
                                        @Nullable String tier, long price) {
        RegionStore store = RegionStore.get(level);
        Region claim = store.get(claimId);
        // The new outline is stored at full height, matching `completeOpen`.
        claim.setBounds(fullHeight(level, ground));
        // The extension's price is added to the running total, so a later refund covers the
        // original purchase and every extension.
        addPaid(claim, tier, price);
        store.touch(claim);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new ClaimPurchasedEvent(player, claim.id(), level.dimension(), price, true, claim.bounds()));
        return ClaimResult.ok(claim.id() + " is now " + ground.sizeX() + " x " + ground.sizeZ()
                + "; you paid " + Prices.text(tier, price) + " for the extra ground.", claim.id(), price);
    }

    @Override
    public ClaimResult abandon(ServerPlayer player, String claimId) {
        ServerLevel level = player.serverLevel();
        RegionStore store = RegionStore.get(level);
        Region claim = store.get(claimId);
        if (claim == null || claim.type() != RegionType.CLAIM)
            return ClaimResult.fail("No claim named '" + claimId + "'.");
        // Admins may give up others' claims; `owner` then decides who is refunded and how the
        // message is phrased.
        boolean owner = claim.isOwner(player.getUUID());
        if (!owner && !BspCore.isAdmin(player))
            return ClaimResult.fail("Only the owner can give up " + claimId + ".");
        Cuboid bounds = claim.bounds();
        // Example: "boughtFor" 250 at 50 percent gives 125 back; bank and coin totals are refunded
        // separately.
        int percent = RegionGuardConfig.getOr(RegionGuardConfig.CLAIM_REFUND_PERCENT, 50);
        long refund = pct(ClaimData.boughtFor(claim), percent);
        long coinRefund = pct(ClaimData.boughtCoins(claim), percent);
        // For an admin acting on someone else's claim, the first owner in the set is paid.
        UUID payee = owner ? player.getUUID() : claim.owners().stream().findFirst().orElse(null);
        // When there is nobody to pay, the refund is set to zero, so the message and the event
        // never mention money that was not sent.
        if (refund > 0 && payee != null)
            payBack(player.server, payee, refund, "gave up " + claimId + " in " + level.dimension().location());
        else refund = 0;
        // Coins paid for the claim are refunded through PendingCoins.
        if (coinRefund > 0 && payee != null) PendingCoins.refund(player.server, payee, coinRefund);
        else coinRefund = 0;
        // Released only after the refunds are started, because `release` clears the purchase
        // totals they were computed from.
        release(store, claim);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new ClaimAbandonedEvent(player, claimId, level.dimension(),
                        refund > 0 ? refund : coinRefund, bounds));
        String back = refund <= 0 ? "" : (owner ? "; your bank gets " : "; the owner's bank gets ")
                + BspCore.money(refund) + " back";
        if (coinRefund > 0) back += (owner ? "; you get " : "; the owner gets ") + Prices.worthText(coinRefund) + " back";
        return ClaimResult.ok("You gave up " + claimId + back + ".", claimId, refund > 0 ? refund : coinRefund);
    }

    /// `percent` percent of an amount, without the intermediate product overflowing.
    private static long pct(long amount, int percent) {
        // Dividing first keeps the product small. Example: 250 at 50 percent: 250/100*50 = 100,
        // plus 50*50/100 = 25, gives 125.
        return amount / 100 * percent + amount % 100 * percent / 100;
    }

    /// Give a claim up: a bought plot goes back on sale at its original price, a claim outlined in
    /// an open area is removed.
    private static void release(RegionStore store, Region claim) {
        // Claims of any other origin, including none, are removed outright.
        if ("plot".equals(ClaimData.origin(claim))) {
            // Owners and members are removed over copies, so the sets are not changed while being
            // iterated.
            for (UUID u : new ArrayList<>(claim.owners())) claim.removeOwner(u);
            for (UUID u : new ArrayList<>(claim.members())) claim.removeMember(u);
            claim.setType(RegionType.PLOT_FOR_SALE);
            // Member flags set by the last owner are cleared, so the next buyer starts without
            // them.
            OwnerFlags.resetMembers(claim);
            // The plot goes back on sale at "originalPrice", even if the claim was enlarged
            // meanwhile.
            claim.typeData().putLong("price", claim.typeData().getLong("originalPrice"));
            claim.typeData().remove("boughtFor");
            claim.typeData().remove("boughtCoins");
            claim.typeData().remove("boughtAt");
            claim.typeData().remove("origin");
            store.touch(claim);
        } else {
            store.remove(claim.id());
        }
    }

    /**
     * Releases a claim with no refund and no ownership check, reporting 0 in the event. It returns
     * false only when the id is not a claim.
     */
    public boolean abandonWithoutRefund(ServerLevel level, String claimId, UUID owner, String ownerName) {
        RegionStore store = RegionStore.get(level);
        Region claim = store.get(claimId);
        if (claim == null || claim.type() != RegionType.CLAIM) return false;
        Cuboid bounds = claim.bounds();
        String id = claim.id();
        release(store, claim);
        // Event subscribers take a player: the owner if online, else a Forge fake player.
        net.minecraft.server.level.ServerPlayer target = level.getServer().getPlayerList().getPlayer(owner);
        // When the owner is offline, a fake player with the given name, or "[reset]" if none is
        // given, stands in.
        if (target == null) target = net.minecraftforge.common.util.FakePlayerFactory.get(level,
                new com.mojang.authlib.GameProfile(owner, ownerName != null && !ownerName.isBlank()
                        ? ownerName : "[reset]"));
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new ClaimAbandonedEvent(target, id, level.dimension(), 0, bounds, true));
        return true;
    }

    /**
     * Staff removal pays the usual percentage refund to the first owner, since there is no acting
     * owner.
     */
    public ClaimResult abandonByStaff(ServerLevel level, String claimId) {
        RegionStore store = RegionStore.get(level);
        Region claim = store.get(claimId);
        if (claim == null || claim.type() != RegionType.CLAIM)
            return ClaimResult.fail("No claim named '" + claimId + "'.");
        Cuboid bounds = claim.bounds();
        String id = claim.id();
        int percent = RegionGuardConfig.getOr(RegionGuardConfig.CLAIM_REFUND_PERCENT, 50);
        long refund = pct(ClaimData.boughtFor(claim), percent);
        long coinRefund = pct(ClaimData.boughtCoins(claim), percent);
        UUID payee = claim.owners().stream().findFirst().orElse(null);
        if (refund > 0 && payee != null)
            payBack(level.getServer(), payee, refund, "staff removed " + id + " in " + level.dimension().location());
        else refund = 0;
        if (coinRefund > 0 && payee != null) PendingCoins.refund(level.getServer(), payee, coinRefund);
        else coinRefund = 0;
        // Computed before `release`, because release clears the origin it reads.
        String backOnSale = "plot".equals(ClaimData.origin(claim)) ? " It is back on sale." : "";
        release(store, claim);
        UUID who = payee != null ? payee : new UUID(0, 0);
        net.minecraft.server.level.ServerPlayer target = level.getServer().getPlayerList().getPlayer(who);
        if (target == null) {
            // Looks up the owner's name in the profile cache for the fake player, falling back to
            // "[staff]".
            String name = payee != null && level.getServer().getProfileCache() != null
                    ? level.getServer().getProfileCache().get(payee).map(com.mojang.authlib.GameProfile::getName).orElse(null) : null;
            target = net.minecraftforge.common.util.FakePlayerFactory.get(level,
                    new com.mojang.authlib.GameProfile(who, name != null && !name.isBlank() ? name : "[staff]"));
        }
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new ClaimAbandonedEvent(target, id, level.dimension(),
                        refund > 0 ? refund : coinRefund, bounds, true));
        // The message reflects only the refunds actually started; zeroed refunds add nothing.
        String back = refund > 0 ? "; the owner's bank gets " + BspCore.money(refund) + " back" : "";
        if (coinRefund > 0) back += "; the owner gets " + Prices.worthText(coinRefund) + " back";
        return ClaimResult.ok("Claim " + id + " given up" + back + "." + backOnSale, id, refund > 0 ? refund : coinRefund);
    }

    // --- land offices and buying by command ---------------------------------------------------

    /// Whether a land office applies on an outline for this player: not for players who bypass
    /// protection, and only where claims are allowed.
    public static boolean landOfficeOnOutline(ServerPlayer player) {
        // Players who bypass protection never get the land-office outline behaviour.
        return !RegionQuery.bypasses(player) && TotemRule.claimsAllowedIn(player.serverLevel());
    }

    /// Only admins buy by command.
    public static boolean buysByCommand(ServerPlayer player) {
        return BspCore.isAdmin(player);
    }

    // --- selection and nearby claims ----------------------------------------------------------

    @Override
    public @Nullable Cuboid selection(ServerPlayer player) {
        com.tortavik.bsp_region_guard.selection.Selection sel = com.tortavik.bsp_region_guard.selection.Selections.of(player);
        // A selection made in another dimension is treated as no selection.
        Cuboid box = sel.cuboid();
        return box != null && player.serverLevel().dimension().equals(sel.dimension()) ? box : null;
    }

    @Override
    public List<Nearby> claimsNear(ServerLevel level, Cuboid area) {
        List<Nearby> out = new ArrayList<>();
        net.minecraft.server.players.GameProfileCache cache = level.getServer().getProfileCache();
        for (Region r : RegionStore.get(level).all()) {
            Cuboid b = r.bounds();
            boolean kind = r.type() == RegionType.CLAIM || r.type() == RegionType.PLOT_FOR_SALE
                    || r.type() == RegionType.OPEN_FOR_BUYING;
            if (!kind || b == null) continue;
            // Overlap is tested on x and z only, inclusive, so claims above or below the area
            // still count.
            if (b.maxX() < area.minX() || b.minX() > area.maxX()
                    || b.maxZ() < area.minZ() || b.minZ() > area.maxZ()) continue;
            String owner = "";
            UUID first = r.owners().stream().findFirst().orElse(null);
            // The owner shows as the cached profile name, or the first 8 characters of the UUID
            // when no cache or name is available. Unowned regions show an empty owner.
            if (first != null) owner = cache == null ? first.toString().substring(0, 8)
                    : cache.get(first).map(com.mojang.authlib.GameProfile::getName).orElse(first.toString().substring(0, 8));
            out.add(new Nearby(r.id(), r.name(), r.type().key(), owner, first, b));
        }
        return out;
    }

    // --- what an owner may do with flags on their own claim ----------------------------------

    /// Owners and admins may manage a claim.
    public static boolean mayManage(ServerPlayer player, Region claim) {
        // Only claims can be managed; a plot for sale or an open area is refused even for admins.
        return claim.type() == RegionType.CLAIM && (claim.isOwner(player.getUUID()) || BspCore.isAdmin(player));
    }

    /// Whether an owner may set this flag on this claim.
    public static boolean playerMaySet(RegionStore store, Region claim, String flagName) {
        // Per-claim rules come from `ClaimFlags`; the overload below only checks the config list.
        return ClaimFlags.mayOwnerSet(store, claim, flagName);
    }

    public static boolean playerMaySet(String flagName) {
        // Returns true only for names listed in the config exactly; an empty or missing list
        // allows nothing.
        java.util.List<? extends String> allowed = com.tortavik.bsp_region_guard.RegionGuardConfig
                .getOr(com.tortavik.bsp_region_guard.RegionGuardConfig.CLAIM_PLAYER_FLAGS, java.util.List.of());
        return allowed != null && allowed.contains(flagName);
    }

    public ClaimResult setPlayerFlag(ServerPlayer player, String claimId, String flagName, String value) {
        ServerLevel level = player.serverLevel();
        RegionStore store = RegionStore.get(level);
        Region claim = store.get(claimId);
        // `mayManage` also rejects anything that is not a claim, so one message covers unknown,
        // foreign and non-claim ids.
        if (claim == null || !mayManage(player, claim))
            return ClaimResult.fail("That is not a claim of yours.");
        Flag<?> flag = FlagRegistry.get(flagName);
        if (flag == null || !ClaimFlags.mayOwnerSet(store, claim, flag.name()))
            return ClaimResult.fail("You may set these flags on this claim: " + String.join(", ", ClaimFlags.allowedFor(store, claim)));
        try {
            // A blank value parses to null, which clears the flag; parse errors surface as
            // `IllegalArgumentException` and become the flag's error message.
            Object parsed = value.isBlank() ? null : parse(flag, value.trim(), new FlagContext(level, player));
            // Checked after parsing, because whether a value could stop a steal depends on the
            // parsed value.
            if (ClaimFlags.wouldHinder(flag, parsed) && ClaimFlags.holdsTotem(level, claim))
                return ClaimResult.fail("A Shatter Totem stands in this claim; a rule that could stop a steal is not allowed while it does.");
            setRaw(claim, flag, parsed);
            store.touch(claim);
            return ClaimResult.ok(claim.id() + " " + flag.name() + (parsed == null ? " cleared." : " set."), claim.id(), 0);
        } catch (IllegalArgumentException e) {
            return ClaimResult.fail(flag.name() + ": " + e.getMessage());
        }
    }

    /// Sets a player flag on a claim for its members only; a blank value makes it follow the plot.
    public ClaimResult setMemberFlag(ServerPlayer player, String claimId, String flagName, String value) {
        RegionStore store = RegionStore.get(player.serverLevel());
        Region claim = store.get(claimId);
        if (claim == null || claim.type() != RegionType.CLAIM || !mayManage(player, claim))
            return ClaimResult.fail("That is not a claim of yours.");
        Flag<?> flag = FlagRegistry.get(flagName);
        // Only state flags that `OwnerFlags` treats as player actions can be set for members.
        if (!(flag instanceof StateFlag sf) || !OwnerFlags.isPlayerFlag(sf))
            return ClaimResult.fail(flagName + " is not something members do. Member flags: build, block-break, chest-access and the like.");
        if (!OwnerFlags.ownerMaySetForMembers(store, claim, sf))
            return ClaimResult.fail(flag.name() + " is set by the plot. Owners can't change it for members.");
        State state = com.tortavik.bsp_region_guard.command.RegionEdits.parseState(value);
        // A blank value gives a null state, which clears the member override so the plot's value
        // applies again.
        if (!value.isBlank() && state == null) return ClaimResult.fail("Use allow, deny or clear.");
        OwnerFlags.set(claim, "memberSet", sf, state);
        store.touch(claim);
        return ClaimResult.ok(claim.id() + " " + flag.name() + " for members "
                + (state == null ? "follows the plot." : "set to " + state.key() + "."), claim.id(), 0);
    }

    private static <T> T parse(Flag<T> flag, String value, FlagContext ctx) {
        // Binds the flag's type so `parse` can be called through a `Flag<?>`.
        return flag.parse(value, ctx);
    }

    private static <T> void setRaw(Region r, Flag<T> flag, @Nullable Object value) {
        // The value came from `parse` on the same flag, or is null, so the cast matches the flag's
        // type.
        r.setFlag(flag, (T) value);
    }
}
