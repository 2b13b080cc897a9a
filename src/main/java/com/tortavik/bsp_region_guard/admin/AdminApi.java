/*
 * Carries out staff edits on a world's regions for outside callers and reports each outcome as a
 * Result holding success, a stale flag, a message, the region's id and its edit version. Most
 * edits go through the private edit shell: it checks the thread and the world, looks up the
 * region, compares the caller's expected version with the stored one, and then runs an Op lambda
 * holding the edit's own rules before RegionEdits. The rename, resetMine, preview and create paths
 * do those checks inline, because they either change the region's id, skip the version check or
 * have no region yet. The world-default edits first make sure the default exists through
 * makeWorldDefault. The problem method holds the rules for a new region, and preview and create
 * both use it.
 */
package com.tortavik.bsp_region_guard.admin;

import com.mojang.authlib.GameProfile;
import com.tortavik.bsp_region_guard.BSPRegionGuard;
import com.tortavik.bsp_region_guard.api.Border;
import com.tortavik.bsp_region_guard.api.ClaimResult;
import com.tortavik.bsp_region_guard.api.Cuboid;
import com.tortavik.bsp_region_guard.api.RegionAdmin;
import com.tortavik.bsp_region_guard.api.RegionView;
import com.tortavik.bsp_region_guard.claim.ClaimData;
import com.tortavik.bsp_region_guard.claim.Claims;
import com.tortavik.bsp_region_guard.claim.OwnerFlags;
import com.tortavik.bsp_region_guard.claim.PlotBlocks;
import com.tortavik.bsp_region_guard.claim.PlotMap;
import com.tortavik.bsp_region_guard.command.RegionEdits;
import com.tortavik.bsp_region_guard.flag.Flag;
import com.tortavik.bsp_region_guard.flag.FlagContext;
import com.tortavik.bsp_region_guard.flag.FlagLocation;
import com.tortavik.bsp_region_guard.flag.FlagRegistry;
import com.tortavik.bsp_region_guard.mine.Mines;
import com.tortavik.bsp_region_guard.protection.TotemRule;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionStore;
import com.tortavik.bsp_region_guard.region.RegionType;
import com.tortavik.bsp_region_guard.region.RegionViews;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;

import org.jetbrains.annotations.Nullable;

/**
 * The RegionAdmin implementation. Every method checks that it runs on the server thread,
 * reads the world's store, insists the caller saw the version now standing, hands the edit
 * to RegionEdits and logs a successful change.
 */
public final class AdminApi implements RegionAdmin {

	/**
	 * The one shared instance; the private constructor below means callers always reach it through
	 * this field.
	 */
	public static final AdminApi INSTANCE = new AdminApi();

	private AdminApi() {}

	/** The region kinds an edit may switch between. */
	private static final Set<RegionType> SWITCHABLE =
			Set.of(RegionType.PROTECTED, RegionType.PLOT_FOR_SALE, RegionType.OPEN_FOR_BUYING);
	/** The longest region name. */
	private static final int MAX_NAME = 64;

	/** Null when called with a world on the server thread, else the refusal. */
	@Nullable
	static Result offThread(ServerLevel level) {
		// Both the missing-world refusal and the wrong-thread refusal come back as a fail Result,
		// with no id and version -1, so every entry point can return it unchanged.
		return level != null && level.m_7654_().m_18695_() ? null
				: fail(level == null ? "No world given."
				: "Region Guard's admin api runs on the server thread only: call it inside server.execute(...).");
	}

	private static Result fail(String message) {
		// The stale flag stays false, the id stays null and the version is -1, because no region
		// was looked at.
		return new Result(false, false, message, null, -1);
	}

	private static Result refuse(Region r, String message) {
		// Echoes the region's current id and version so the caller can retry without reading the
		// region again.
		return new Result(false, false, message, r.id(), r.editVersion());
	}

	/**
	 * The shared shell of every edit: find the region in this world, insist the caller saw
	 * the version now standing, run the edit, and on success log it and hand back the
	 * region's new version.
	 */
	private static Result edit(ServerLevel level, String regionId, int expectedVersion, String actor, Op op) {
		// Every check comes before the edit runs, so a refused call never reaches the Op and never
		// touches the store.
		Result offThread = offThread(level);
		if (offThread != null) return offThread;
		if (regionId == null || regionId.isBlank()) return fail("No region id given.");
		RegionStore store = RegionStore.get(level);
		Region r = store.get(regionId);
		if (r == null) {
			return fail("No region named '" + regionId + "' in " + level.m_46472_().m_135782_() + ".");
		}
		// A mismatch sets the stale flag, the second constructor argument, and returns the version
		// now stored. For example, a caller passing 3 while the region stands at 4 gets stale=true
		// and version 4.
		if (r.editVersion() != expectedVersion) {
			return new Result(false, true,
					r.id() + " changed meanwhile (version " + r.editVersion() + ", not " + expectedVersion + "). Read it again.",
					r.id(), r.editVersion());
		}
		RegionEdits.Result res;
		try {
			// A RuntimeException from the Op is logged with its stack trace and turned into a
			// failed result, so the caller still gets a message and the region's state.
			res = op.apply(store, r);
		} catch (RuntimeException e) {
			BSPRegionGuard.LOGGER.warn("Region api, {}: an edit of {} failed", actor, r.id(), e);
			res = no("That could not be done: " + e.getMessage());
		}
		// The region is looked up again after the Op because the Op may have removed it. In that
		// case the result carries a null id and version -1 instead of the stale object's values.
		Region after = store.get(r.id());
		if (res.ok()) {
			BSPRegionGuard.LOGGER.info("Region api, {} in {}: {}",
					actor == null || actor.isBlank() ? "(no name)" : actor, level.m_46472_().m_135782_(), res.message());
		}
		// The version returned is the one read after the edit, so a caller can chain the next edit
		// on it.
		return new Result(res.ok(), false, res.message(), after == null ? null : after.id(),
				after == null ? -1 : after.editVersion());
	}

	/** Logs a successful change under the caller's name. */
	private static void log(ServerLevel level, String actor, String message) {
		// A blank or null actor is logged as "(no name)".
		BSPRegionGuard.LOGGER.info("Region api, {} in {}: {}",
				actor == null || actor.isBlank() ? "(no name)" : actor, level.m_46472_().m_135782_(), message);
	}

	private static RegionEdits.Result ok(String message) {
		// ok and no build the inner RegionEdits.Result that an Op returns; edit wraps it into the
		// outward Result.
		return new RegionEdits.Result(true, message);
	}

	private static RegionEdits.Result no(String message) {
		return new RegionEdits.Result(false, message);
	}

	/** An unknown flag name is an error. */
	@Override
	public Result setFlag(ServerLevel level, String regionId, int expectedVersion, String actor,
			String flagName, @Nullable String value, @Nullable String audience) {
		return edit(level, regionId, expectedVersion, actor, (store, r) -> {
			// The name is trimmed before the registry lookup. A null name skips the lookup and
			// falls through to the same "no flag" refusal.
			Flag<?> flag = flagName == null ? null : FlagRegistry.get(flagName.trim());
			if (flag == null) return no("No flag named '" + flagName + "'.");
			// A missing or blank audience means the visitors list, and other audience names are
			// lowercased. For example, " Owners " becomes "owners" and goes to listFlag.
			String list = audience == null || audience.isBlank() ? "visitors" : audience.trim().toLowerCase(Locale.ROOT);
			// The FlagContext is built with this level and a null second argument.
			FlagContext ctx = new FlagContext(level, null);
			return switch (list) {
				case "visitors" -> RegionEdits.flag(store, r, flag, value, ctx);
				case "owners", "members" -> RegionEdits.listFlag(store, r, list, flag, value, ctx);
				default -> no("Audiences: visitors, owners, members.");
			};
		});
	}

	/** A blank name falls back to the region's id. */
	@Override
	public Result setName(ServerLevel level, String regionId, int expectedVersion, String actor, String name) {
		return edit(level, regionId, expectedVersion, actor, (store, r) -> {
			// A null name is treated like an empty one. The length check runs on the trimmed text,
			// so surrounding spaces don't count toward the 64.
			String n = name == null ? "" : name.trim();
			if (n.length() > MAX_NAME) return no("A name is at most " + MAX_NAME + " characters.");
			// An empty name, after trimming, stores the region's id as its name.
			r.setName(n.isEmpty() ? r.id() : n);
			// touch is called only after the name is set, so a too-long name leaves the store
			// untouched.
			store.touch(r);
			return ok("Region " + r.id() + " is now called \"" + r.name() + "\".");
		});
	}

	@Override
	public Result rename(ServerLevel level, String regionId, int expectedVersion, String actor, String newId) {
		// Repeats edit's checks by hand because the region's id changes. edit would look up the
		// old id afterwards and miss the moved region.
		Result offThread = offThread(level);
		if (offThread != null) return offThread;
		if (regionId == null || regionId.isBlank()) return fail("No region id given.");
		RegionStore store = RegionStore.get(level);
		Region r = store.get(regionId);
		if (r == null) {
			return fail("No region named '" + regionId + "' in " + level.m_46472_().m_135782_() + ".");
		}
		if (r.editVersion() != expectedVersion) {
			return new Result(false, true,
					r.id() + " changed meanwhile (version " + r.editVersion() + ", not " + expectedVersion + "). Read it again.",
					r.id(), r.editVersion());
		}
		// The new id is trimmed and lowercased, so "Spawn " becomes "spawn". An unchanged id
		// counts as success without touching anything, and that check runs before the shell and
		// busy checks.
		String id = newId == null ? "" : newId.trim().toLowerCase(Locale.ROOT);
		if (id.equals(r.id())) return new Result(true, false, "Region " + r.id() + " already has that id.", r.id(), r.editVersion());
		// A region that some mine claims as its shell can't be renamed directly; the refusal comes
		// back with the region's current id and version.
		if (RegionViews.shellOf(store, r) != null) {
			return refuse(r, r.id() + " is a mine's shell; it takes its id from the mine. Rename the mine.");
		}
		if (PlotBlocks.busy(r.id())) {
			return refuse(r, "The blocks of " + r.id() + " are still being worked on; try again shortly.");
		}
		// idProblem holds the id rules for the new id; its first complaint is returned as a
		// refusal.
		String problem = RegionEdits.idProblem(store, r, id);
		if (problem != null) return refuse(r, problem);
		String oldId = r.id();
		Region now;
		try {
			// moveId returns the region now standing under the new id. Its id and version form the
			// success result.
			now = RegionEdits.moveId(store, r, id);
		} catch (RuntimeException e) {
			BSPRegionGuard.LOGGER.warn("Region api, {}: renaming {} to {} failed", actor, oldId, id, e);
			// The region may already stand under the new id; the result names wherever it is.
			Region still = store.get(oldId) != null ? store.get(oldId) : store.get(id);
			return new Result(false, false, "That could not be done: " + e.getMessage(),
					still == null ? null : still.id(), still == null ? -1 : still.editVersion());
		}
		String message = "Region " + oldId + " is now " + now.id() + ".";
		// Logged here by hand because this path doesn't go through edit.
		log(level, actor, message);
		return new Result(true, false, message, now.id(), now.editVersion());
	}

	@Override
	public Result setPriority(ServerLevel level, String regionId, int expectedVersion, String actor, int priority) {
		return edit(level, regionId, expectedVersion, actor, (store, r) -> {
			// A plot must still fit beside the other plots at its new priority.
			if (PlotMap.isPlot(r) && r.hasCorners()) {
				String overlap = PlotMap.overlapProblem(store, r.bounds(), priority, r.id());
				if (overlap != null) return no("Priority " + priority + " doesn't fit: " + overlap);
			}
			// A mine stays above its shell.
			Region shell = RegionEdits.shellOf(store, r);
			// Example: a mine whose shell has priority 5 may take 6 or more; a request of 5 is
			// refused.
			if (shell != null && priority <= shell.priority()) {
				return no(r.id() + " stays above its shell: give it a priority above " + shell.priority() + ".");
			}
			// And a shell stays below its mine.
			String mineId = RegionViews.shellOf(store, r);
			Region mine = mineId == null ? null : store.get(mineId);
			if (mine != null && priority >= mine.priority()) {
				return no(r.id() + " stays below its mine: give it a priority below " + mine.priority() + ".");
			}
			return RegionEdits.priority(store, r, priority);
		});
	}

	@Override
	public Result setParent(ServerLevel level, String regionId, int expectedVersion, String actor, @Nullable String parentId) {
		// A null parent id is passed on as an empty string.
		return edit(level, regionId, expectedVersion, actor, (store, r) -> RegionEdits.parent(store, r, parentId == null ? "" : parentId));
	}

	/**
	 * Switches a region between protected, plot_for_sale and open_for_buying; the selling
	 * kinds need their price or cost set and must fit beside the other plots.
	 */
	@Override
	public Result setType(ServerLevel level, String regionId, int expectedVersion, String actor, String type) {
		return edit(level, regionId, expectedVersion, actor, (store, r) -> {
			// The type key is trimmed and lowercased before lookup; an unknown key or a null type
			// leaves to as null.
			RegionType to = type == null ? null : RegionType.byKey(type.trim().toLowerCase(Locale.ROOT));
			// The region's current kind is checked before the requested one, so a mine asked to
			// become protected is refused for its own kind, whatever the target.
			if (!SWITCHABLE.contains(r.type())) {
				return no(r.id() + " is a " + r.type().key().replace('_', ' ') + " region and keeps its kind (D190).");
			}
			if (to == null || !SWITCHABLE.contains(to)) {
				return no("Kinds switch only between protected, plot_for_sale and open_for_buying (D190).");
			}
			// Asking for the kind the region already has returns success without calling
			// RegionEdits.type.
			if (to == r.type()) return ok(r.id() + " already is a " + to.key().replace('_', ' ') + " region.");
			// Switching to a selling kind needs the matching amount already stored on the region.
			// A price or cost of 0 or below is refused.
			if (to == RegionType.PLOT_FOR_SALE && ClaimData.price(r) <= 0L) {
				return no(r.id() + " has no price yet; put it up for sale with a price instead.");
			}
			if (to == RegionType.OPEN_FOR_BUYING && ClaimData.costPerBlock(r) <= 0L) {
				return no(r.id() + " has no cost per block yet; open it for buying with a cost instead.");
			}
			// Only the two selling kinds are checked for overlap with other plots, at the region's
			// current bounds and priority.
			if (to != RegionType.PROTECTED) {
				String overlap = PlotMap.overlapProblem(store, r.bounds(), r.priority(), r.id());
				if (overlap != null) {
					return no(r.id() + " can't be a " + to.key().replace('_', ' ') + " region: " + overlap);
				}
			}
			return RegionEdits.type(level, store, r, to.key());
		});
	}

	/** A refusal while the region's blocks are still being worked on, else null. */
	@Nullable
	private static RegionEdits.Result busy(Region r) {
		// Shared by redefine and remove: it refuses while PlotBlocks reports this region's id as
		// busy.
		return PlotBlocks.busy(r.id())
				? no("The blocks of " + r.id() + " are still being worked on; try again shortly.") : null;
	}

	@Override
	public Result redefine(ServerLevel level, String regionId, int expectedVersion, String actor, Cuboid box) {
		return edit(level, regionId, expectedVersion, actor, (store, r) -> {
			// The busy check comes first, so a region whose blocks are still being worked on is
			// refused before any overlap test.
			RegionEdits.Result busy = busy(r);
			if (busy != null) return busy;
			// A plot's new corners must not overlap the other plots at its priority.
			if (box != null && PlotMap.isPlot(r)) {
				String overlap = PlotMap.overlapProblem(store, box, r.priority(), r.id());
				if (overlap != null) return no("Can't put " + r.id() + " there: " + overlap);
			}
			return RegionEdits.redefine(level, store, r, box);
		});
	}

	/** The shared shape of the four membership calls. */
	private Result person(ServerLevel level, String regionId, int expectedVersion, String actor,
			UUID player, boolean owner, boolean add) {
		// The owner and add flags select one of the four Region membership methods; each returns
		// whether the set changed.
		return edit(level, regionId, expectedVersion, actor, (store, r) -> {
			if (player == null) return no("No player given.");
			String who = nameOf(level, player);
			// A claim keeps at least one owner.
			if (owner && !add && r.type() == RegionType.CLAIM && r.isOwner(player) && r.owners().size() == 1) {
				return no(who + " is the last owner of " + r.id() + ". Remove the claim instead (D186).");
			}
			// Only a real change is stored.
			boolean changed = owner ? (add ? r.addOwner(player) : r.removeOwner(player))
					: (add ? r.addMember(player) : r.removeMember(player));
			// A call that changes nothing still counts as success, but store.touch is not called.
			if (!changed) {
				return ok("Nothing changed: " + who + (add ? " already is " : " is not ")
						+ (owner ? "an owner" : "a member") + " of " + r.id() + ".");
			}
			store.touch(r);
			return ok(who + (add ? " is now " : " is no longer ") + (owner ? "an owner" : "a member") + " of " + r.id() + ".");
		});
	}

	/** The player's name, online or from the profile cache, else the UUID. */
	private static String nameOf(ServerLevel level, UUID id) {
		// Looks for the player online first, then in the server's profile cache, and falls back to
		// the UUID's string form when the cache is null or has no entry.
		ServerPlayer online = level.m_7654_().m_6846_().m_11259_(id);
		if (online != null) return online.m_36316_().getName();
		GameProfileCache cache = level.m_7654_().m_129927_();
		return cache == null ? id.toString() : cache.m_11002_(id).map(GameProfile::getName).orElse(id.toString());
	}

	@Override
	public Result addOwner(ServerLevel level, String regionId, int expectedVersion, String actor, UUID player) {
		return person(level, regionId, expectedVersion, actor, player, true, true);
	}

	@Override
	public Result removeOwner(ServerLevel level, String regionId, int expectedVersion, String actor, UUID player) {
		return person(level, regionId, expectedVersion, actor, player, true, false);
	}

	@Override
	public Result addMember(ServerLevel level, String regionId, int expectedVersion, String actor, UUID player) {
		return person(level, regionId, expectedVersion, actor, player, false, true);
	}

	@Override
	public Result removeMember(ServerLevel level, String regionId, int expectedVersion, String actor, UUID player) {
		return person(level, regionId, expectedVersion, actor, player, false, false);
	}

	/** Only the switchable kinds can be put up for sale or opened for buying. */
	@Nullable
	private static RegionEdits.Result notSellable(Region r) {
		// Null means the region may be sold or opened; otherwise this is the same kind refusal
		// that setType gives.
		return SWITCHABLE.contains(r.type()) ? null
				: no(r.id() + " is a " + r.type().key().replace('_', ' ') + " region and keeps its kind (D190).");
	}

	/** A negative price is refused; a region becoming a plot must fit beside the other plots. */
	@Override
	public Result sale(ServerLevel level, String regionId, int expectedVersion, String actor, long price) {
		return edit(level, regionId, expectedVersion, actor, (store, r) -> {
			RegionEdits.Result no = notSellable(r);
			if (no != null) return no;
			// A price of 0 passes this check. The overlap test below only runs for a positive
			// price on a region that isn't already a plot for sale.
			if (price < 0L) return no("A price is 0 or more.");
			if (price > 0L && r.type() != RegionType.PLOT_FOR_SALE) {
				String overlap = PlotMap.overlapProblem(store, r.bounds(), r.priority(), r.id());
				if (overlap != null) return no(r.id() + " can't be a plot for sale: " + overlap);
			}
			return RegionEdits.sale(level, store, r, price);
		});
	}

	/** Opens the region for buying at a cost per block, with the plot sizes stored alongside. */
	@Override
	public Result open(ServerLevel level, String regionId, int expectedVersion, String actor,
			long costPerBlock, int minSize, int maxSize) {
		return edit(level, regionId, expectedVersion, actor, (store, r) -> {
			RegionEdits.Result no = notSellable(r);
			if (no != null) return no;
			// sizeProblem runs before the overlap test, so a negative cost or bad sizes are
			// refused without consulting the plot map.
			String sizes = sizeProblem(costPerBlock, minSize, maxSize);
			if (sizes != null) return no(sizes);
			if (costPerBlock > 0L && r.type() != RegionType.OPEN_FOR_BUYING) {
				String overlap = PlotMap.overlapProblem(store, r.bounds(), r.priority(), r.id());
				if (overlap != null) return no(r.id() + " can't be an open area: " + overlap);
			}
			// Plot sizes are stored only when opening succeeded with a positive cost; otherwise
			// RegionEdits.open's result is returned unchanged.
			var opened = RegionEdits.open(level, store, r, costPerBlock);
			if (!opened.ok() || costPerBlock <= 0L) return opened;
			RegionEdits.plotSizes(store, r, minSize, maxSize);
			// The size sentence is left out when both sizes are 0. For example, min 4 and max 12
			// add "Plots are 4 to 12 blocks a side."
			return ok(opened.message() + (minSize <= 0 && maxSize <= 0 ? "" : " Plots are "
					+ minSize + " to " + maxSize + " blocks a side."));
		});
	}

	/** Checks a cost and plot side sizes, where a size of 0 means the config's. */
	@Nullable
	private static String sizeProblem(long cost, int min, int max) {
		if (cost < 0L) return "A cost is 0 or more.";
		if (min < 0 || max < 0) return "Plot sides are 0 (the config's) or more.";
		// Ordering is only compared when both sides are set. For example, min 8 with max 0 passes
		// because 0 takes the config's value, while min 8 with max 5 is refused.
		if (min > 0 && max > 0 && min > max) return "The smallest plot side is above the largest.";
		return null;
	}

	@Override
	public Result coinTier(ServerLevel level, String regionId, int expectedVersion, String actor, @Nullable String tier) {
		// A null tier is passed on as "default".
		return edit(level, regionId, expectedVersion, actor, (store, r) -> RegionEdits.coinTier(store, r, tier == null ? "default" : tier));
	}

	@Override
	public Result plotLimit(ServerLevel level, String regionId, int expectedVersion, String actor, int limit) {
		// Any negative limit is passed on as "none"; 0 and above go on as their decimal text.
		return edit(level, regionId, expectedVersion, actor, (store, r) -> RegionEdits.plotLimit(store, r, limit < 0 ? "none" : Integer.toString(limit)));
	}

	@Override
	public Result look(ServerLevel level, String regionId, int expectedVersion, String actor, String look) {
		// A null look is passed on as an empty string.
		return edit(level, regionId, expectedVersion, actor, (store, r) -> RegionEdits.plotLook(store, r, look == null ? "" : look));
	}

	/** A null list is stored as "default", an empty one as "-". */
	@Override
	public Result buyerFlags(ServerLevel level, String regionId, int expectedVersion, String actor, @Nullable List<String> flags) {
		return edit(level, regionId, expectedVersion, actor, (store, r) -> {
			// The lists check comes before the flag names, so a region without buyer lists is
			// refused even for an empty list.
			if (!OwnerFlags.hasLists(r)) {
				return no("Only plots for sale, claims and open areas have a buyer.");
			}
			// Every name must be a known flag.
			if (flags != null) {
				for (String f : flags) {
					// Each name is trimmed before its registry lookup, and a null entry counts as
					// an unknown flag.
					if (f == null || FlagRegistry.get(f.trim()) == null) {
						return no("No flag named '" + f + "'.");
					}
				}
			}
			// For example, a list of two names a and b becomes "a,b", an empty list becomes "-",
			// and null becomes "default".
			String csv = flags == null ? "default" : flags.isEmpty() ? "-" : String.join(",", flags);
			return RegionEdits.plotFlags(store, r, csv);
		});
	}

	/** Joins a mine's fill rows as "block=weight" cells separated by ';', skipping null rows. */
	private static String table(List<RegionView.Fill> fill) {
		StringBuilder b = new StringBuilder();
		for (RegionView.Fill f : fill) {
			if (f == null) continue;
			// A separator goes in only once something has been written, so a leading null row
			// leaves no stray ';'. Rows A weight 3, null and B weight 1 give "A=3;B=1".
			b.append(b.length() == 0 ? "" : ";").append(f.block()).append('=').append(f.weight());
		}
		return b.toString();
	}

	/** A null fill is handed on as an empty one. */
	@Override
	public Result mineFill(ServerLevel level, String regionId, int expectedVersion, String actor, List<RegionView.Fill> fill, @Nullable String filler) {
		// A null filler is passed on as an empty string.
		return edit(level, regionId, expectedVersion, actor, (store, r) -> RegionEdits.mineFill(store, r, table(fill == null ? List.of() : fill), filler == null ? "" : filler));
	}

	/** 0 means no automatic reset. */
	@Override
	public Result mineInterval(ServerLevel level, String regionId, int expectedVersion, String actor, int seconds) {
		return edit(level, regionId, expectedVersion, actor, (store, r) ->
				seconds < 0 ? no("Seconds are 0 (no automatic reset) or more.") : RegionEdits.mineInterval(store, r, seconds));
	}

	@Override
	public Result mineSpawn(ServerLevel level, String regionId, int expectedVersion, String actor, @Nullable RegionView.Location spawn) {
		return edit(level, regionId, expectedVersion, actor, (store, r) -> {
			// A null spawn passes a null FlagLocation to RegionEdits.mineSpawn.
			FlagLocation at = null;
			if (spawn != null) {
				// A blank dimension means this world; the world given must exist on the server.
				ResourceLocation dim = ResourceLocation.m_135820_(spawn.dimension() == null || spawn.dimension().isBlank()
						? level.m_46472_().m_135782_().toString() : spawn.dimension());
				// If the parse gives null, or the server has no world under that key, the call is
				// refused. The message shows the dimension text as the caller gave it.
				if (dim == null || level.m_7654_().m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dim)) == null) {
					return no("No world called " + spawn.dimension() + " on this server.");
				}
				// The key is built again from the checked location for the stored spawn, together
				// with the caller's coordinates and angles.
				at = new FlagLocation(ResourceKey.m_135785_(Registries.f_256858_, dim),
						spawn.x(), spawn.y(), spawn.z(), spawn.yaw(), spawn.pitch());
			}
			return RegionEdits.mineSpawn(store, r, at);
		});
	}

	@Override
	public Result mineBackWarp(ServerLevel level, String regionId, int expectedVersion, String actor, @Nullable String warp) {
		// The warp is passed on as given, null included.
		return edit(level, regionId, expectedVersion, actor, (store, r) -> RegionEdits.mineBackWarp(store, r, warp));
	}

	@Override
	public Result mineShell(ServerLevel level, String regionId, int expectedVersion, String actor, int radius) {
		return edit(level, regionId, expectedVersion, actor, (store, r) ->
				radius < 1 || radius > 64 ? no("A shell is 1 to 64 blocks thick.")
						: RegionEdits.mineShell(level, store, r, radius));
	}

	@Override
	public Result resetMine(ServerLevel level, String mineId, String actor) {
		// Reset takes no expected version, so it runs whatever version the caller last saw. The
		// result still reports the region's version after the reset.
		Result offThread = offThread(level);
		if (offThread != null) return offThread;
		RegionStore store = RegionStore.get(level);
		Region r = mineId == null ? null : store.get(mineId);
		// A null mine id skips the lookup and gets the same "no region" failure.
		if (r == null) return fail("No region named '" + mineId + "' in " + level.m_46472_().m_135782_() + ".");
		var res = RegionEdits.mineReset(level, store, r);
		if (res.ok()) {
			BSPRegionGuard.LOGGER.info("Region api, {} in {}: {}", actor == null || actor.isBlank() ? "(no name)" : actor, level.m_46472_().m_135782_(), res.message());
		}
		return new Result(res.ok(), false, res.message(), r.id(), r.editVersion());
	}

	/** Edits the world default, making it first when the world has none yet. */
	@Override
	public Result border(ServerLevel level, int expectedVersion, String actor, @Nullable Border border) {
		// Runs before edit, so a world without a default gets one, and the edit then checks the
		// same expected version against it.
		Result first = makeWorldDefault(level, expectedVersion);
		if (first != null) return first;
		// A null border switches the border off; otherwise the border's size and centre are handed
		// to RegionEdits.border.
		return edit(level, "__global__", expectedVersion, actor, (store, r) ->
				border == null ? RegionEdits.borderOff(level) : RegionEdits.border(level, border.size(), border.centerX(), border.centerZ()));
	}

	@Override
	public Result plotsInPvp(ServerLevel level, int expectedVersion, String actor, String value) {
		// Same order as border: make the default if needed, then edit it under the "__global__"
		// id.
		Result first = makeWorldDefault(level, expectedVersion);
		if (first != null) return first;
		// A null value is passed on as an empty string.
		return edit(level, "__global__", expectedVersion, actor, (store, r) -> RegionEdits.plotsInPvp(level, value == null ? "" : value));
	}

	/**
	 * A missing world default reads as version 0: a caller expecting 0 gets it made, any
	 * other version is refused as stale. Null when the edit may go on.
	 */
	@Nullable
	private static Result makeWorldDefault(ServerLevel level, int expectedVersion) {
		Result offThread = offThread(level);
		if (offThread != null) return offThread;
		RegionStore store = RegionStore.get(level);
		// For example, with no default, an expected version of 0 makes one, while 2 is refused as
		// stale with version 0 so the caller can read again.
		if (!store.hasGlobal()) {
			if (expectedVersion != 0) {
				return new Result(false, true,
						"This world has no world default yet; read it again (its version is 0).", null, 0);
			}
			// store.global() is called only to make the default; its return value isn't used here.
			store.global();
		}
		// Null also comes back when the default already existed; the version check is then left to
		// edit.
		return null;
	}

	@Override
	public Result addTrigger(ServerLevel level, String regionId, int expectedVersion, String actor, String cause, String destination) {
		return edit(level, regionId, expectedVersion, actor, (store, r) ->
				RegionEdits.addTrigger(null, store, r, cause == null ? "" : cause, destination == null ? "" : destination));
	}

	@Override
	public Result removeTrigger(ServerLevel level, String regionId, int expectedVersion, String actor, int index) {
		// The index is passed on unchecked; any range rule is RegionEdits.removeTrigger's.
		return edit(level, regionId, expectedVersion, actor, (store, r) -> RegionEdits.removeTrigger(store, r, index));
	}

	/** The world default and mine shells can't be removed here; claims are abandoned by staff. */
	@Override
	public Result remove(ServerLevel level, String regionId, int expectedVersion, String actor) {
		return edit(level, regionId, expectedVersion, actor, (store, r) -> {
			// The checks run in a fixed order: world default, busy blocks, mine shell, then claim.
			// So a busy shell is refused for being busy.
			if (r.isGlobal()) return no("The world default can't be removed (D184).");
			RegionEdits.Result busy = busy(r);
			if (busy != null) return busy;
			String mine = RegionViews.shellOf(store, r);
			if (mine != null) {
				return no(r.id() + " is the shell of " + mine + "; it goes when the mine is removed (D184).");
			}
			if (r.type() == RegionType.CLAIM) {
				// Claims leave through Claims' staff abandon path rather than RegionEdits.remove,
				// and its ClaimResult is turned into the inner result edit expects.
				ClaimResult res = Claims.INSTANCE.abandonByStaff(level, r.id());
				return new RegionEdits.Result(res.ok(), res.message());
			}
			return RegionEdits.remove(store, r);
		});
	}

	/** Checks a new region without making it. */
	@Override
	public Result preview(ServerLevel level, NewRegion spec) {
		// Preview uses the same problem check as create, so a passing preview means create would
		// pass at that moment; the store may still change before create is called.
		Result offThread = offThread(level);
		if (offThread != null) return offThread;
		String problem = problem(level, spec);
		// The success message names the id trimmed and lowercased, the same form problem checked.
		return problem != null ? fail(problem)
				: new Result(true, false, spec.id().trim().toLowerCase(Locale.ROOT) + " can be made: " + describe(spec) + ".", null, -1);
	}

	/** Makes the region as protected, then turns it into the requested kind. */
	@Override
	public Result create(ServerLevel level, NewRegion spec, String actor) {
		Result offThread = offThread(level);
		if (offThread != null) return offThread;
		String problem = problem(level, spec);
		// The spec is fully checked before anything is added to the store, so a refused create
		// leaves the world unchanged.
		if (problem != null) return fail(problem);
		RegionStore store = RegionStore.get(level);
		RegionType type = RegionType.byKey(spec.type().trim().toLowerCase(Locale.ROOT));
		// The region always starts protected and is converted after store.add. That way the sale,
		// open and mine steps below act on a region already stored.
		Region r = new Region(Region.validateId(spec.id().trim()), level.m_46472_(), spec.box(), RegionType.PROTECTED);
		r.setPriority(spec.priority());
		if (spec.name() != null && !spec.name().isBlank()) r.setName(spec.name().trim());
		if (spec.parentId() != null && !spec.parentId().isBlank()) {
			// problem has already confirmed that the parent exists and isn't the world default, so
			// this lookup finds it. The stored parent id is the region's own id, not the caller's
			// text.
			r.setParentId(store.get(spec.parentId().trim()).id());
		}
		store.add(r);
		// type can't be null here, because problem refuses an unknown kind. Protected falls to the
		// empty default branch.
		switch (type) {
			case PLOT_FOR_SALE -> RegionEdits.sale(level, store, r, spec.price());
			case OPEN_FOR_BUYING -> {
				RegionEdits.open(level, store, r, spec.costPerBlock());
				// Sizes are stored only when at least one side is set; a zero side takes the
				// config's value.
				if (spec.minSize() > 0 || spec.maxSize() > 0) {
					RegionEdits.plotSizes(store, r, spec.minSize(), spec.maxSize());
				}
			}
			case MINE -> {
				Mines.makeMine(store, r);
				// The fill is applied with an empty filler, and a reset is scheduled only for a
				// positive interval.
				if (spec.fill() != null && !spec.fill().isEmpty()) {
					RegionEdits.mineFill(store, r, table(spec.fill()), "");
				}
				if (spec.intervalSeconds() > 0) Mines.schedule(store, r, spec.intervalSeconds());
			}
			default -> { }
		}
		// The message is built from the spec and not from the conversion steps, whose results are
		// not checked here.
		String message = "Region " + r.id() + " made: " + describe(spec) + ".";
		log(level, actor, message);
		return new Result(true, false, message, r.id(), r.editVersion());
	}

	/** A one-line summary of a new region. */
	private static String describe(NewRegion spec) {
		Cuboid b = spec.box();
		// The kind text is the spec's type, lowercased with underscores turned into spaces. For
		// example, "PLOT_FOR_SALE" reads "plot for sale".
		String kind = spec.type().trim().toLowerCase(Locale.ROOT).replace('_', ' ');
		return kind + ", " + b.sizeX() + " x " + b.sizeY() + " x " + b.sizeZ()
				+ " from " + b.minX() + " " + b.minY() + " " + b.minZ() + ", priority " + spec.priority();
	}

	/** The first reason the new region can't be made, or null when nothing stands in the way. */
	@Nullable
	static String problem(ServerLevel level, NewRegion spec) {
		// The checks run in order and the first failing one wins. The id is checked first, then
		// the kind, the box and height, the name, the parent, and last the rules for the chosen
		// kind.
		if (spec == null || spec.id() == null || spec.id().isBlank()) return "Give the new region an id.";
		RegionStore store = RegionStore.get(level);
		String id = spec.id().trim().toLowerCase(Locale.ROOT);
		// The reserved world-default id is refused before validateId so it gets its own message.
		if (id.equals("__global__")) return "Each world has one world default; __global__ can't be made.";
		try {
			Region.validateId(id);
		} catch (IllegalArgumentException e) {
			return "Id: " + e.getMessage() + ".";
		}
		if (store.has(id)) return "A region called " + id + " already exists here.";
		RegionType type = spec.type() == null ? null : RegionType.byKey(spec.type().trim().toLowerCase(Locale.ROOT));
		// Claim and global are refused by name before the generic unknown-kind message, so their
		// callers are told why.
		if (type == RegionType.CLAIM) return "Claims are bought by players; make a plot for sale or an open area instead.";
		if (type == RegionType.GLOBAL) return "Each world has one world default; it can't be made.";
		if (type == null) return "Types: protected, mine, plot_for_sale, open_for_buying.";
		Cuboid box = spec.box();
		if (box == null) return "Give the new region's two corners.";
		// heightProblem's verdict on the box is returned as is.
		String height = RegionEdits.heightProblem(level, box);
		if (height != null) return height;
		// The name limit is measured after trimming, matching setName.
		if (spec.name() != null && spec.name().trim().length() > MAX_NAME) return "A name is at most " + MAX_NAME + " characters.";
		if (spec.parentId() != null && !spec.parentId().isBlank()) {
			Region parent = store.get(spec.parentId().trim());
			if (parent == null) return "No region named '" + spec.parentId().trim() + "' in this world.";
			if (parent.isGlobal()) return "Every region already falls back to the world default; it can't be a parent (D189).";
		}
		if (type == RegionType.PLOT_FOR_SALE || type == RegionType.OPEN_FOR_BUYING) {
			// Both selling kinds first need TotemRule to allow claims in this world; otherwise its
			// refusal text is returned.
			if (!TotemRule.claimsAllowedIn(level)) return TotemRule.plotsRefused(level);
			if (type == RegionType.PLOT_FOR_SALE && spec.price() <= 0L) return "A plot for sale needs a price above 0.";
			if (type == RegionType.OPEN_FOR_BUYING) {
				if (spec.costPerBlock() <= 0L) return "An open area needs a cost per block above 0.";
				// The cost is already known to be positive here, so sizeProblem only decides on
				// the plot sides.
				String sizes = sizeProblem(spec.costPerBlock(), spec.minSize(), spec.maxSize());
				if (sizes != null) return sizes;
			}
			// A new plot must not overlap the other plots at its priority.
			String overlap = PlotMap.overlapProblem(store, box, spec.priority(), null);
			if (overlap != null) return "Can't put it here: " + overlap;
		}
		if (type == RegionType.MINE) {
			// The shell's id is the mine's id plus "_shell", and it must fit too.
			if ((id + "_shell").length() > Region.MAX_ID_LENGTH) {
				return "A mine's id is at most 26 characters, so its shell's id ("
						+ id + "_shell) fits.";
			}
			// Null fill rows are refused here; table would skip them, so without this check they
			// would vanish silently.
			if (spec.fill() != null && spec.fill().stream().anyMatch(f -> f == null)) return "A fill row is empty.";
			if (spec.intervalSeconds() < 0) return "Seconds are 0 (no automatic reset) or more.";
			if (spec.fill() != null && !spec.fill().isEmpty()) {
				// The fill is parsed ahead of time with a throwaway list, so a bad row is reported
				// before the mine is made.
				var bad = RegionEdits.readFill(table(spec.fill()), "", new java.util.ArrayList<>());
				if (bad != null) return bad.message();
			}
		}
		return null;
	}

	@FunctionalInterface
	private interface Op {

		RegionEdits.Result apply(RegionStore store, Region region);
	}
}
