/*
 * Follows each server player tick by tick, comparing the set of non-global regions at the player's
 * block with the set recorded on the last tick in a per-player Tracked entry. A change in that set
 * is first checked for refusals: banned carried blocks, entry rules, the exit rule, and
 * cancellable enter and leave events. A refused step teleports the player back; otherwise
 * farewells and greetings are sent and the recorded set is replaced. After the region step come
 * the banned-block sweep, the region game mode, the client-side time and weather locks, and
 * healing and feeding. Login seeds the Tracked entry, death and respawn reset it, and logout
 * restores the game mode and discards it.
 */
package com.tortavik.bsp_region_guard.protection;

import com.tortavik.bsp_region_guard.BSPRegionGuard;
import com.tortavik.bsp_region_guard.api.Cuboid;
import com.tortavik.bsp_region_guard.api.event.RegionEnterEvent;
import com.tortavik.bsp_region_guard.api.event.RegionLeaveEvent;
import com.tortavik.bsp_region_guard.compat.BspCore;
import com.tortavik.bsp_region_guard.compat.LuckPermsBridge;
import com.tortavik.bsp_region_guard.compat.RankUp;
import com.tortavik.bsp_region_guard.flag.FlagLocation;
import com.tortavik.bsp_region_guard.flag.Flags;
import com.tortavik.bsp_region_guard.flag.State;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionQuery;
import com.tortavik.bsp_region_guard.region.RegionStore;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Per-tick player tracking: region enter/leave notifications (greetings, titles), entry and leave
 * denial, banned-carried-block ejection (which takes over the tick), region game mode, time and
 * weather locks, and healing/feeding over time. The per-player state lives in {@code TRACKED},
 * dropped on logout.
 */
public final class MovementTracker {
	private MovementTracker() {
	}

	/** Squared distance moved in one tick past which the move counts as a teleport rather than walking. */
	private static final double TELEPORT_DISTANCE_SQ = 100.0;

	/** A refusal message: chat, or the title banner for the big gate notices. */
	private record Refusal(String text, boolean title) {
	}

	/** Persistent-data key holding the game mode a player had before a region changed it. */
	private static final String PREV_GAME_MODE = "bsp_region_guard:PrevGameMode";

	/** Per-player movement tracking. */
	static final class Tracked {
		/** The level {@link #pos} belongs to; null when nothing recorded yet. */
		@Nullable
		ResourceKey<Level> dimension;
		@Nullable
		Vec3 pos;
		/**
		 * Ids of the non-global regions the player stood in at the last recorded tick; compared
		 * with the current set to find entered and left regions.
		 */
		final Set<String> regions = new HashSet<>();
		/**
		 * Set while a locked time has been sent, so that leaving the lock sends the real time back
		 * exactly once.
		 */
		boolean timeLocked;
		boolean weatherLocked;
		/** {@link Long#MIN_VALUE} means the meter is not running (we are out of the area). */
		long lastHealTick = Long.MIN_VALUE;
		long lastFeedTick = Long.MIN_VALUE;
		/**
		 * Spawn point chosen at death from the SPAWN flag, consumed and cleared by onRespawn.
		 */
		@Nullable
		FlagLocation respawnAt;
		boolean borderWarned;
		boolean edgeAsked;
	}

	/**
	 * Keyed by player id; entries are created on demand by of and removed only on logout or
	 * clearAll.
	 */
	private static final Map<UUID, Tracked> TRACKED = new HashMap<>();

	/**
	 * Always returns an entry, creating an empty one if needed, so a player seen before login
	 * still gets state; its null position makes the next tick count as a teleport.
	 */
	static Tracked of(ServerPlayer player) {
		return TRACKED.computeIfAbsent(player.m_20148_(), k -> new Tracked());
	}

	/** Per-tick movement tracking for every server player. */
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		// Only the END phase on the server side is handled, and the level's game time becomes the
		// clock for every interval below.
		if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer sp && !sp.m_213877_()) {
			tick(sp, sp.m_284548_().m_46467_());
		}
	}

	/**
	 * Records who is already standing where, so that the first movement tick does not announce
	 * "entering" for whatever the player logged in inside. Global regions are left out.
	 */
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer sp) {
			Tracked t = of(sp);
			// Recording the dimension and position as well means the first tick is not taken for a
			// teleport.
			t.dimension = sp.m_284548_().m_46472_();
			t.pos = sp.m_20182_();
			for (Region r : RegionStore.get(sp.m_284548_()).at(sp.m_20183_())) {
				if (!r.isGlobal()) {
					t.regions.add(r.id());
				}
			}
		}
	}

	/** Puts back a region-set game mode and drops the player's tracked state. */
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer sp) {
			// Restoring before the entry is dropped hands back a region-set game mode before the
			// player leaves.
			restoreGameMode(sp);
			TRACKED.remove(sp.m_20148_());
			BannedBlocks.forget(sp.m_20148_());
		}
	}

	/** Where an area pins respawning, decided on death and applied once the player respawns. */
	public static void onDeath(LivingDeathEvent event) {
		if (event.getEntity() instanceof ServerPlayer sp) {
			Tracked t = of(sp);
			// The SPAWN value is read at the death position, so the area the player died in
			// decides the respawn point, not the area they respawn in.
			t.respawnAt = RegionQuery.value(sp.m_284548_(), sp.m_20183_(), Flags.SPAWN);
		}
	}

	/**
	 * A death is a hard teleport: any recorded position and region set now belong to the old body,
	 * not the respawn point — clear them, so the next tick begins fresh there. An area with a spawn
	 * flag then pins the player to that one point.
	 */
	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		// End-conquered respawns are left alone, keeping the tracked state and any pending
		// respawnAt.
		if (!(event.getEntity() instanceof ServerPlayer sp) || event.isEndConquered()) {
			return;
		}
		Tracked t = of(sp);
		FlagLocation target = t.respawnAt;
		// Clearing respawnAt here makes a pinned spawn apply to one respawn only.
		t.respawnAt = null;
		t.regions.clear();
		// With pos null, the next tick counts as a teleport and the exit rule is skipped; putBack
		// can then only push the player outside a bounded region.
		t.pos = null;
		if (target != null) {
			ServerLevel dest = sp.f_8924_.m_129880_(target.dimension());
			if (dest != null) {
				// If the target dimension is not loaded, the player stays at the normal respawn
				// point.
				sp.m_8999_(dest, target.x(), target.y(), target.z(), target.yaw(), target.pitch());
			}
		}
	}

	/** Whether a world-border refusal has warned this player. */
	public static boolean borderWarned(ServerPlayer player) {
		return of(player).borderWarned;
	}

	/** Drops every player's tracked state. */
	public static void clearAll() {
		TRACKED.clear();
		// Resetting the flag lets the missing-LuckPerms warning be logged again after a reset.
		warnedNoLuckPerms = false;
	}

	// ---- region entry / exit + leave protection + banned carried blocks ----

	/**
	 * Per-player tick: world border, region entry/exit (refusals, greetings, titles), banned-block
	 * sweeps, game mode, time/weather locks and healing/feeding.
	 */
	public static void tick(ServerPlayer player, long gameTime) {
		Tracked t = of(player);
		ServerLevel level = player.m_284548_();
		RegionStore store = RegionStore.get(level);
		Vec3 pos = player.m_20182_();
		BlockPos blockPos = player.m_20183_();

		// A dimension change or a long jump in one tick counts as a teleport.
		boolean teleport = t.pos == null || t.dimension == null
				|| !t.dimension.equals(level.m_46472_())
				|| t.pos.m_82557_(pos) > TELEPORT_DISTANCE_SQ;

		EdgeLinks.tickArrival(player);

		// A world-border refusal handles this tick on its own.
		if (WorldBorders.tick(player, t, teleport ? null : t.pos)) {
			// Only dimension and position are updated on a border tick; the region set stays as it
			// was, so a region change is still seen on the next normal tick.
			t.dimension = level.m_46472_();
			t.pos = player.m_20182_();
			return;
		}

		// Non-global regions the player stands in now.
		List<Region> here = store.at(blockPos);
		Set<String> nowIds = new HashSet<>();
		for (Region r : here) {
			if (!r.isGlobal()) {
				nowIds.add(r.id());
			}
		}
		// Example: last tick {a, b} and now {b, c} give entered {c} and left {a}; equal sets skip
		// all checks and messages.
		if (!nowIds.equals(t.regions)) {
			Set<String> entered = new HashSet<>(nowIds);
			entered.removeAll(t.regions);
			Set<String> left = new HashSet<>(t.regions);
			left.removeAll(nowIds);

			// A refused step puts the player back, if there is somewhere to put him.
			Refusal refusal = refusal(player, level, store, here, blockPos, t, entered, left, teleport);
			// If putBack finds neither a recorded position nor a bounded region, the refusal is
			// dropped and the step goes through with its normal greetings.
			if (refusal != null && putBack(player, t, here)) {
				if (refusal.title()) {
					Protection.tellTitle(player, refusal.text());
				} else {
					Protection.tell(player, level, blockPos, refusal.text());
				}
				// Returning here leaves the recorded set and position as they were before the
				// step, which now matches where the player was put back.
				return;
			}

			for (String id : left) {
				// Left regions are looked up in the dimension of the last recorded position, since
				// after a dimension change they live in another store.
				Region r = regionIn(store, t.dimension, player, id);
				if (r != null) {
					farewell(player, store, r);
				}
			}
			for (String id : entered) {
				// Entered ids come from the current store, because nowIds was built from it.
				Region r = store.get(id);
				if (r != null) {
					greet(player, store, r);
				}
			}
			t.regions.clear();
			t.regions.addAll(nowIds);
		}

		t.dimension = level.m_46472_();
		// Uses the position read at the start of the tick.
		t.pos = pos;

		// Move the carried banned blocks out every ~1 s.
		if ((gameTime + player.m_19879_()) % BannedBlocks.CARRY_CHECK_TICKS == 0 && BannedBlocks.moveOutIfCarrying(player)) {
			// After a move-out pin the position; otherwise the next tick will interpret the move
			// as a movement through the border of the area.
			t.pos = player.m_20182_();
			// The region set is rebuilt from the new position without greetings or farewells, and
			// the return skips game mode, locks and healing for this tick.
			t.regions.clear();
			for (Region r : store.at(player.m_20183_())) {
				if (!r.isGlobal()) {
					t.regions.add(r.id());
				}
			}
			return;
		}

		if (!RegionQuery.bypasses(player)) {
			// Bypassing players keep their own game mode, while the time and weather locks still
			// reach them.
			gameMode(player, level, blockPos);
		}
		timeLock(player, level, blockPos, t, gameTime);
		weatherLock(player, level, blockPos, t);
		healAndFeed(player, level, blockPos, t, gameTime);
	}

	@Nullable
	private static Region regionIn(RegionStore store, @Nullable ResourceKey<Level> dimension,
								   ServerPlayer player, String id) {
		// A null or current dimension reads the current store; otherwise the old level's store is
		// used, and an unloaded level yields null, so no farewell is sent.
		if (dimension == null || dimension.equals(store.dimension())) {
			return store.get(id);
		}
		ServerLevel old = player.f_8924_.m_129880_(dimension);
		return old == null ? null : RegionStore.get(old).get(id);
	}

	/**
	 * The refusal a player faces over this step, or null: on entering, banned carried blocks, the
	 * entry rules and {@link RegionEnterEvent}; on leaving, the exit flag and {@link RegionLeaveEvent}.
	 */
	@Nullable
	private static Refusal refusal(ServerPlayer player, ServerLevel level, RegionStore store,
								   List<Region> here, BlockPos pos, Tracked t, Set<String> entered,
								   Set<String> left, boolean teleport) {
		// Bypass lifts only the exit flag below; entry makes its own test in keptOut, and the
		// enter and leave events are posted whether or not the player bypasses.
		boolean bypass = RegionQuery.bypasses(player);
		// Membership in any non-global region at the new spot makes keptOut admit the player.
		boolean memberHere = isMemberOfAny(player, here);

		// 1) entry rules.
		if (!entered.isEmpty()) {
			// Banned carried blocks are checked first, so a player carrying them gets that message
			// even where entry would also be denied.
			if (BannedBlocks.carryApplies(level, pos, player)) {
				List<BannedBlocks.Carried> carried = BannedBlocks.carried(level, pos, player);
				if (!carried.isEmpty()) {
					BannedBlocks.tellCarried(player, carried);
					return new Refusal(BannedBlocks.carryMessage(carried), false);
				}
			}
			String kept = keptOut(level, pos, player, memberHere);
			if (kept != null) {
				return new Refusal(kept, true);
			}
			for (String id : entered) {
				// Each entered region gets its own event; the first cancelled one refuses the
				// step, using the entry deny message at the new position.
				if (MinecraftForge.EVENT_BUS.post(
						new RegionEnterEvent(player, id, level.m_46472_(), teleport))) {
					String m = RegionQuery.value(level, pos, Flags.ENTRY_DENY_MESSAGE);
					return new Refusal(m == null ? "You are not allowed in there." : m, true);
				}
			}
		}

		// 2) exit rule.
		if (!left.isEmpty() && t.pos != null && t.dimension != null) {
			// The exit rule is judged at the old position in the old level, where the left
			// regions' flags apply; an unloaded old level skips both the rule and the leave
			// events.
			ServerLevel oldLevel = player.f_8924_.m_129880_(t.dimension);
			if (oldLevel != null) {
				BlockPos oldPos = BlockPos.m_274446_(t.pos);
				RegionStore oldStore = RegionStore.get(oldLevel);
				List<Region> there = oldStore.at(oldPos);
				boolean memberThere = isMemberOfAny(player, there);
				// Members of any region at the old spot, and bypassing players, pass the flag
				// test, but leave events are still posted below.
				if (!bypass && !memberThere) {
					// Leaving is refused only by an explicit exit deny that no exemption, override or
					// teleport allowance lifts.
					boolean canLeave = RegionQuery.isExempt(oldLevel, oldPos, Flags.EXIT, player)
							|| RegionQuery.explicit(oldLevel, oldPos, Flags.EXIT).orElse(State.ALLOW)
							!= State.DENY
							|| Boolean.TRUE.equals(RegionQuery.value(oldLevel, oldPos, Flags.EXIT_OVERRIDE))
							|| (teleport && RegionQuery.allows(oldLevel, oldPos, Flags.EXIT_VIA_TELEPORT));
					// Example: EXIT explicitly DENY, no exemption, no override, walking: all four
					// terms are false and the step is refused; the same move by teleport passes if
					// EXIT_VIA_TELEPORT allows it.
					if (!canLeave) {
						String m = RegionQuery.value(oldLevel, oldPos, Flags.EXIT_DENY_MESSAGE);
						return new Refusal(m == null ? "You are not allowed to leave here." : m, false);
					}
				}
				for (String id : left) {
					if (MinecraftForge.EVENT_BUS.post(
							new RegionLeaveEvent(player, id, t.dimension, teleport))) {
						String m = RegionQuery.value(oldLevel, oldPos, Flags.EXIT_DENY_MESSAGE);
						return new Refusal(m == null ? "You are not allowed to leave here." : m, false);
					}
				}
			}
		}
		return null;
	}

	/** What keeps {@code player} out at this place, or null, with the full refusal text. */
	@Nullable
	private static String keptOut(ServerLevel level, BlockPos pos, Player player, boolean memberHere) {
		return keptOut(level, pos, player, memberHere, true);
	}

	/**
	 * The entry flag followed by the allowed ranks; bypassing players, members and exempt players
	 * are never kept out. With {@code message} false a rank refusal gives an empty string instead of
	 * building its text.
	 */
	@Nullable
	private static String keptOut(ServerLevel level, BlockPos pos, Player player, boolean memberHere,
			boolean message) {
		// An explicit ENTRY deny wins over rank rules; ranks are consulted only when ENTRY is not
		// denied.
		if (RegionQuery.bypasses(player) || memberHere
				|| RegionQuery.isExempt(level, pos, Flags.ENTRY, player)) {
			return null;
		}
		if (RegionQuery.explicit(level, pos, Flags.ENTRY).orElse(State.ALLOW) == State.DENY) {
			String m = RegionQuery.value(level, pos, Flags.ENTRY_DENY_MESSAGE);
			return m == null ? "You are not allowed in there." : m;
		}
		Set<String> ranks = RegionQuery.value(level, pos, Flags.ALLOWED_RANKS);
		// A missing or empty ranks flag places no rank restriction.
		if (ranks == null || ranks.isEmpty() || hasRank(player, ranks)) {
			return null;
		}
		if (!message) {
			// Any non-null result counts as kept out, so the empty string still refuses while
			// skipping the text.
			return "";
		}
		String custom = RegionQuery.explicit(level, pos, Flags.ENTRY_DENY_MESSAGE).orElse(null);
		// Non-server players get a message built from an empty list and a standing of null and 0.
		return player instanceof ServerPlayer sp ? RankMessage.forPlayer(sp, ranks, custom)
				: RankMessage.build(ranks, List.of(), l -> new RankUp.Standing(null, 0L), custom);
	}

	/** What keeps {@code player} out at this place, or null. */
	@Nullable
	public static String keptOut(ServerLevel level, BlockPos pos, Player player) {
		// Membership is taken from all regions at the position, the same rule a tick uses.
		return keptOut(level, pos, player, isMemberOfAny(player, RegionStore.get(level).at(pos)));
	}

	/** Whether anything keeps {@code player} out at this place. */
	public static boolean isKeptOut(ServerLevel level, BlockPos pos, Player player) {
		// Passes false so that no rank text is built only to be compared with null.
		return keptOut(level, pos, player, isMemberOfAny(player, RegionStore.get(level).at(pos)),
				false) != null;
	}

	private static boolean isMemberOfAny(Player player, List<Region> regions) {
		for (Region r : regions) {
			// Global regions never grant membership here.
			if (!r.isGlobal() && r.isMember(player.m_20148_())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Shared by all players, so the warning appears once until clearAll resets it.
	 */
	private static boolean warnedNoLuckPerms;

	/**
	 * Whether the player holds at least one of the allowed ranks: a LuckPerms group, or a RankUp
	 * rank reached. Without LuckPerms every player passes.
	 */
	static boolean hasRank(Player player, Set<String> ranks) {
		if (!LuckPermsBridge.isPresent()) {
			// The rank cannot be checked, so it is let through; the operator is warned once in the log.
			if (!warnedNoLuckPerms) {
				warnedNoLuckPerms = true;
				BSPRegionGuard.LOGGER.warn("A region uses allowed-ranks but LuckPerms is not available; "
						+ "rank checks are skipped.");
			}
			return true;
		}
		Set<String> groups = LuckPermsBridge.groupsOf(player.m_20148_());
		for (String rank : ranks) {
			// Each allowed rank is lowercased before the lookup, so "VIP" matches a group named
			// "vip".
			if (groups.contains(rank.toLowerCase(Locale.ROOT))) {
				return true;
			}
		}
		// RankUp is asked only when no group matched and the player has a server.
		if (player.m_20194_() != null && RankUp.holdsAtLeast(
				player.m_20194_(), player.m_20148_(), ranks)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the player to the position recorded before the step. If there is none, moves him just
	 * outside the first bounded region he stands in. False if neither was possible.
	 */
	private static boolean putBack(ServerPlayer player, Tracked t, List<Region> here) {
		// The recorded position wins; yaw and pitch are taken from the player now, so only the
		// position snaps back.
		if (t.pos != null && t.dimension != null) {
			ServerLevel old = player.f_8924_.m_129880_(t.dimension);
			if (old != null) {
				player.m_8999_(old, t.pos.f_82479_, t.pos.f_82480_, t.pos.f_82481_, player.m_146908_(), player.m_146909_());
				// Settling with WorldBorders and the resets after it run after every put-back
				// teleport, before success is reported.
				WorldBorders.settle(player);
				player.m_20256_(Vec3.f_82478_);
				player.f_19789_ = 0;
				return true;
			}
		}
		// Regions without bounds are skipped; the first bounded one decides the exit side.
		for (Region r : here) {
			Cuboid b = r.bounds();
			if (b != null) {
				// Out from the nearest border and with an offset so as not to land on the very line.
				Vec3 out = nearestOutside(player.m_20182_(), b);
				player.m_8999_(player.m_284548_(), out.f_82479_, out.f_82480_, out.f_82481_,
						player.m_146908_(), player.m_146909_());
				WorldBorders.settle(player);
				player.m_20256_(Vec3.f_82478_);
				return true;
			}
		}
		return false;
	}

	/** A point outside the cuboid, past the horizontal side closest to where the player is located. */
	static Vec3 nearestOutside(Vec3 p, Cuboid b) {
		// The max sides add 1 because maxX is the last block inside, so its far face is at maxX +
		// 1. Example: bounds x 0..9 and z 0..9, player at x 8.2, z 5.0: distances 8.2, 1.8, 5.0
		// and 5.0; the smallest is dxMax, so the result is x 11.5, 1.5 past the face at 10. Ties
		// go to the first side in the order minX, maxX, minZ, maxZ, and the height is kept.
		double dxMin = p.f_82479_ - b.minX();
		double dxMax = b.maxX() + 1 - p.f_82479_;
		double dzMin = p.f_82481_ - b.minZ();
		double dzMax = b.maxZ() + 1 - p.f_82481_;
		double best = Math.min(Math.min(dxMin, dxMax), Math.min(dzMin, dzMax));
		if (best == dxMin) {
			return new Vec3(b.minX() - 1.5, p.f_82480_, p.f_82481_);
		}
		if (best == dxMax) {
			return new Vec3(b.maxX() + 2.5, p.f_82480_, p.f_82481_);
		}
		if (best == dzMin) {
			return new Vec3(p.f_82479_, p.f_82480_, b.minZ() - 1.5);
		}
		return new Vec3(p.f_82479_, p.f_82480_, b.maxZ() + 2.5);
	}

	private static void greet(ServerPlayer player, RegionStore store, Region region) {
		// Each value is read with RegionQuery.effective for this region in its own store; null or
		// empty strings send nothing.
		String chat = RegionQuery.effective(store, region, Flags.GREETING);
		if (chat != null && !chat.isEmpty()) {
			player.m_213846_(Component.m_237113_(chat));
		}
		String title = RegionQuery.effective(store, region, Flags.GREETING_TITLE);
		if (title != null && !title.isEmpty()) {
			sendTitle(player, title);
		}
		if (Boolean.TRUE.equals(RegionQuery.effective(store, region, Flags.NOTIFY_ENTER))) {
			// The notice names the region id and the dimension of the store the region came from.
			notifyAdmins(player, player.m_7755_().getString() + " entered " + region.id()
					+ " in " + store.dimension().m_135782_());
		}
	}

	private static void farewell(ServerPlayer player, RegionStore store, Region region) {
		// Uses the store the region was found in, which after a dimension change is the old
		// level's, so the notice names that dimension.
		String chat = RegionQuery.effective(store, region, Flags.FAREWELL);
		if (chat != null && !chat.isEmpty()) {
			player.m_213846_(Component.m_237113_(chat));
		}
		String title = RegionQuery.effective(store, region, Flags.FAREWELL_TITLE);
		if (title != null && !title.isEmpty()) {
			sendTitle(player, title);
		}
		if (Boolean.TRUE.equals(RegionQuery.effective(store, region, Flags.NOTIFY_LEAVE))) {
			notifyAdmins(player, player.m_7755_().getString() + " left " + region.id()
					+ " in " + store.dimension().m_135782_());
		}
	}

	/** Sends a title to a single player; text after the first line break becomes the subtitle. */
	static void sendTitle(ServerPlayer player, String text) {
		// A typed backslash followed by n also counts as a break; the limit of 2 keeps later
		// breaks inside the subtitle. Example: "Welcome" break "to town" gives the title "Welcome"
		// and the subtitle "to town".
		String[] parts = text.replace("\\n", "\n").split("\n", 2);
		// Fade in for 10 ticks, stay for 60 and fade out for 20.
		player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(10, 60, 20));
		if (parts.length > 1) {
			// The subtitle goes out before the title text, since the title packet is what starts
			// the display.
			player.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(Component.m_237113_(parts[1])));
		}
		player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(Component.m_237113_(parts[0])));
	}

	/** Notifies all other logged-in admins. */
	private static void notifyAdmins(ServerPlayer who, String text) {
		Component line = Component.m_237113_("[Region Guard] " + text);
		// Everyone on the player list except the player who moved, filtered by BspCore.isAdmin.
		for (ServerPlayer p : who.f_8924_.m_6846_().m_11314_()) {
			if (p != who && BspCore.isAdmin(p)) {
				p.m_213846_(line);
			}
		}
	}

	// ---- game mode ----

	/**
	 * Applies the area's game mode; outside such an area, returns the original game mode
	 * (remembered in persistent data).
	 */
	private static void gameMode(ServerPlayer player, ServerLevel level, BlockPos pos) {
		GameType wanted = RegionQuery.value(level, pos, Flags.GAME_MODE);
		CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
		if (wanted != null) {
			if (player.f_8941_.m_9290_() != wanted) {
				// The previous mode is stored only when no marker exists, so moving between areas
				// with different modes keeps the mode the player had before the first one.
				if (!persisted.m_128441_(PREV_GAME_MODE)) {
					persisted.m_128359_(PREV_GAME_MODE, player.f_8941_.m_9290_().m_46405_());
					// Writing the compound back keeps it stored even when the read above had to
					// create it.
					player.getPersistentData().m_128365_("PlayerPersisted", persisted);
				}
				player.m_143403_(wanted);
			}
		} else if (persisted.m_128441_(PREV_GAME_MODE)) {
			// Outside any game-mode area, the marker alone triggers the restore, so nothing
			// happens for players whose mode was never changed.
			restoreGameMode(player);
		}
	}

	/** Puts the remembered game mode back and erases the marker. */
	static void restoreGameMode(ServerPlayer player) {
		CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
		if (!persisted.m_128441_(PREV_GAME_MODE)) {
			return;
		}
		// An unreadable stored name falls back to survival.
		GameType previous = GameType.m_46402_(persisted.m_128461_(PREV_GAME_MODE), GameType.SURVIVAL);
		// Removing the marker before switching means later ticks outside the area do nothing.
		persisted.m_128473_(PREV_GAME_MODE);
		player.getPersistentData().m_128365_("PlayerPersisted", persisted);
		player.m_143403_(previous);
	}

	// ---- time and weather ----

	/** Ticks for named times of day; otherwise the number modulo 24000. Null for an unreadable value. */
	@Nullable
	static Long parseTime(String text) {
		switch (text.toLowerCase(Locale.ROOT)) {
			case "day":
				return 1000L;
			case "noon":
				return 6000L;
			case "sunset":
				return 12000L;
			case "night":
				return 13000L;
			case "midnight":
				return 18000L;
			case "sunrise":
				return 23000L;
			default:
				try {
					// Example: "Noon" gives 6000, since matching ignores case, and "30000" gives
					// 6000 through the modulo.
					return Long.parseLong(text.trim()) % 24000L;
				} catch (NumberFormatException e) {
					return null;
				}
		}
	}

	/**
	 * While inside a time lock, the player sees a fixed time of day (a negative day time freezes
	 * {@code dayTime} on the client). On leaving, the world's real time is sent again.
	 */
	private static void timeLock(ServerPlayer player, ServerLevel level, BlockPos pos, Tracked t,
								 long gameTime) {
		String lock = RegionQuery.value(level, pos, Flags.TIME_LOCK);
		// An unparsable lock value behaves like no lock, and for a locked player it sends the real
		// time back.
		Long time = lock == null ? null : parseTime(lock);
		if (time != null) {
			// Sent on first entry and then every 20 game ticks while locked. Example: a lock of
			// "night" sends a day time of -13000.
			if (!t.timeLocked || gameTime % 20 == 0) {
				player.f_8906_.m_9829_(new ClientboundSetTimePacket(level.m_46467_(), time, false));
			}
			t.timeLocked = true;
		} else if (t.timeLocked) {
			t.timeLocked = false;
			// The real day time and a game rule read from the level let the client's time run
			// normally again.
			player.f_8906_.m_9829_(new ClientboundSetTimePacket(level.m_46467_(),
					level.m_46468_(), level.m_46469_().m_46207_(GameRules.f_46140_)));
		}
	}

	/**
	 * The weather lock, like the time lock, is sent by packet and does not change the world's real
	 * weather.
	 */
	private static void weatherLock(ServerPlayer player, ServerLevel level, BlockPos pos, Tracked t) {
		String lock = RegionQuery.value(level, pos, Flags.WEATHER_LOCK);
		if (lock != null) {
			// Unlike the time lock, weather is sent only once on becoming locked; a change of lock
			// value while still inside is not resent.
			if (!t.weatherLocked) {
				t.weatherLocked = true;
				// Only the exact lowercase "downfall" selects the first pair of packets; any other
				// value sends the second pair with level 0.
				if (lock.equals("downfall")) {
					player.f_8906_.m_9829_(new ClientboundGameEventPacket(
							ClientboundGameEventPacket.f_132154_, 0.0f));
					player.f_8906_.m_9829_(new ClientboundGameEventPacket(
							ClientboundGameEventPacket.f_132160_, 1.0f));
				} else {
					player.f_8906_.m_9829_(new ClientboundGameEventPacket(
							ClientboundGameEventPacket.f_132155_, 0.0f));
					player.f_8906_.m_9829_(new ClientboundGameEventPacket(
							ClientboundGameEventPacket.f_132160_, 0.0f));
				}
			}
		} else if (t.weatherLocked) {
			t.weatherLocked = false;
			// Unlocking mirrors the level's current state: one branch sends the level's two
			// current strength values, the other a single packet.
			if (level.m_46471_()) {
				player.f_8906_.m_9829_(new ClientboundGameEventPacket(
						ClientboundGameEventPacket.f_132154_, 0.0f));
				player.f_8906_.m_9829_(new ClientboundGameEventPacket(
						ClientboundGameEventPacket.f_132160_, level.m_46722_(1.0f)));
				player.f_8906_.m_9829_(new ClientboundGameEventPacket(
						ClientboundGameEventPacket.f_132161_, level.m_46661_(1.0f)));
			} else {
				player.f_8906_.m_9829_(new ClientboundGameEventPacket(
						ClientboundGameEventPacket.f_132155_, 0.0f));
			}
		}
	}

	// ---- healing and feeding ----

	/** Heals/feeds (or drains) the player at the area's interval, within the area's bounds. */
	private static void healAndFeed(ServerPlayer player, ServerLevel level, BlockPos pos, Tracked t,
									long gameTime) {
		// These early returns leave lastHealTick and lastFeedTick untouched.
		if (RegionQuery.bypasses(player) || player.m_7500_() || player.m_5833_()) {
			return;
		}

		Integer healDelay = RegionQuery.value(level, pos, Flags.HEAL_DELAY);
		Integer healAmount = RegionQuery.value(level, pos, Flags.HEAL_AMOUNT);
		if (healDelay != null && healAmount != null && healDelay > 0 && healAmount != 0) {
			// The MIN_VALUE test comes first: the first tick inside heals at once, and gameTime -
			// Long.MIN_VALUE, which would overflow, is never computed. The delay is in seconds, so
			// 5 means every 100 ticks.
			if (t.lastHealTick == Long.MIN_VALUE || gameTime - t.lastHealTick >= healDelay * 20L) {
				t.lastHealTick = gameTime;
				Double min = RegionQuery.value(level, pos, Flags.HEAL_MIN_HEALTH);
				Double max = RegionQuery.value(level, pos, Flags.HEAL_MAX_HEALTH);
				float lo = min == null ? 0f : min.floatValue();
				// The max flag can only lower the cap below the player's maximum health.
				float hi = max == null ? player.m_21233_() : (float) Math.min(max, player.m_21233_());
				// Example: health 14, amount 4, max flag 16 give a target of 16; with health 17
				// the target clamps to 16, which is lower, so nothing changes.
				float target = Mth.m_14036_(player.m_21223_() + healAmount, lo, hi);
				// Only move health in the direction of the amount; never undo health gained otherwise.
				if ((healAmount > 0 && target > player.m_21223_())
						|| (healAmount < 0 && target < player.m_21223_())) {
					player.m_21153_(target);
				}
			}
		} else {
			// Leaving the area, or a zero amount, stops the meter, so re-entering heals at once.
			t.lastHealTick = Long.MIN_VALUE;
		}

		Integer feedDelay = RegionQuery.value(level, pos, Flags.FEED_DELAY);
		Integer feedAmount = RegionQuery.value(level, pos, Flags.FEED_AMOUNT);
		if (feedDelay != null && feedAmount != null && feedDelay > 0 && feedAmount != 0) {
			if (t.lastFeedTick == Long.MIN_VALUE || gameTime - t.lastFeedTick >= feedDelay * 20L) {
				t.lastFeedTick = gameTime;
				Integer min = RegionQuery.value(level, pos, Flags.FEED_MIN_HUNGER);
				Integer max = RegionQuery.value(level, pos, Flags.FEED_MAX_HUNGER);
				int lo = min == null ? 0 : min;
				// Hunger is capped at 20, and the max flag can only lower that cap. Example: food
				// 15, amount 3, max flag 16 give 16.
				int hi = max == null ? 20 : Math.min(max, 20);
				int food = player.m_36324_().m_38702_();
				int target = Mth.m_14045_(food + feedAmount, lo, hi);
				// Only move food in the direction of the amount, as with healing.
				if ((feedAmount > 0 && target > food) || (feedAmount < 0 && target < food)) {
					player.m_36324_().m_38705_(target);
				}
			}
		} else {
			// Stopping the meter makes the first tick after re-entry feed at once.
			t.lastFeedTick = Long.MIN_VALUE;
		}
	}
}
