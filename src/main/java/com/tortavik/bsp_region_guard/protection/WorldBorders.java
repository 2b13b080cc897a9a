/*
 * Keeps a per-level border as three keys in the level's global region data, and enforces it on
 * blocks, teleports and walking. of reads the border and set writes it; set also publishes an
 * edge-links notice, and for the level equal to Level.f_46428_ it passes the border to
 * syncVanilla, which copies it onto each level's WorldBorder. keepsOut and exempt decide whether a
 * position is barred for a player, and onTeleport and tick apply that rule. tick keeps its warning
 * state in the MovementTracker.Tracked it is given, and returns a crossing player to their
 * previous spot or to one found by safeInside and standingSpot. groundSpot offers a wider ring
 * search for solid ground.
 */
package com.tortavik.bsp_region_guard.protection;

import com.tortavik.bsp_region_guard.BSPRegionGuard;
import com.tortavik.bsp_region_guard.RegionGuardConfig;
import com.tortavik.bsp_region_guard.api.Border;
import com.tortavik.bsp_region_guard.compat.BspCore;
import com.tortavik.bsp_region_guard.flag.Flags;
import com.tortavik.bsp_region_guard.mixin.ServerGamePacketListenerAccessor;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionQuery;
import com.tortavik.bsp_region_guard.region.RegionStore;
import com.tortavik.bsp_region_guard.storage.RegionMirror;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundMoveVehiclePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.server.ServerStartedEvent;

import org.jetbrains.annotations.Nullable;

/**
 * World borders, kept in each level's global region, with the vanilla border
 * mirrored from them.
 */
public final class WorldBorders {

	/**
	 * Keys in the global region's type data. of treats a non-positive SIZE as no border.
	 */
	public static final String SIZE = "borderSize";
	public static final String CENTER_X = "borderX";
	public static final String CENTER_Z = "borderZ";

	/**
	 * Size given to every vanilla wall that has no border behind it.
	 */
	private static final double VANILLA_MAX = 5.9999968E7;
	/**
	 * Distance from the edge used by safeInside when clamping a crossing player back inside.
	 */
	private static final double MARGIN = 1.5;

	public static final String BUILD_MESSAGE = "That is past the edge of the world.";
	public static final String TELEPORT_MESSAGE = "You can't teleport past the edge of the world.";
	public static final int GROUND_SEARCH = 12;

	private WorldBorders() {}

	/** The border in force in a level, or {@code null} if it is open. */
	@Nullable
	public static Border of(RegionStore store) {
		// A store without a global region has no border data, so the level counts as open.
		if (!store.hasGlobal()) return null;
		CompoundTag t = store.global().typeData();
		int size = t.m_128451_(SIZE);
		// Only a positive size makes a border; the centre keys are read only in that case.
		return size > 0 ? new Border(t.m_128459_(CENTER_X), t.m_128459_(CENTER_Z), size) : null;
	}

	@Nullable
	public static Border of(ServerLevel level) {
		return of(RegionStore.get(level));
	}

	/** Set or clear the border. */
	public static void set(ServerLevel level, @Nullable Border border) {
		RegionStore store = RegionStore.get(level);
		Region global = store.global();
		CompoundTag t = global.typeData();

		// Clearing removes all three keys so that of reports the level open; setting overwrites
		// them in place.
		if (border == null) {
			t.m_128473_(SIZE);
			t.m_128473_(CENTER_X);
			t.m_128473_(CENTER_Z);
		} else {
			t.m_128405_(SIZE, border.size());
			t.m_128347_(CENTER_X, border.centerX());
			t.m_128347_(CENTER_Z, border.centerZ());
		}
		// Called after either branch, so both setting and clearing go through the store.
		store.touch(global);
		// Let the edge links of this level know the border changed.
		RegionMirror mirror = RegionMirror.active();
		if (mirror != null) {
			// The message carries only the level's id and the global region marker, with no border
			// values.
			mirror.publish("edge-links", level.m_46472_().m_135782_().toString(), "__global__", "");
		}

		// Only a change in Level.f_46428_ reaches the vanilla walls; passing border == null as
		// clear makes a removal write the defaults back.
		if (level.m_46472_() == Level.f_46428_) syncVanilla(level.m_7654_(), border == null);
	}

	/**
	 * Mirror the overworld border to vanilla's own, so clients draw the wall.
	 * Other levels get the vanilla defaults. Does nothing when the config
	 * option is off.
	 *
	 * @param clear write the vanilla defaults back when no border is set
	 */
	public static void syncVanilla(MinecraftServer server, boolean clear) {
		// The option defaults to on when no value is configured.
		if (!RegionGuardConfig.getOr(RegionGuardConfig.BORDER_VANILLA_WALL, true)) return;
		ServerLevel overworld = server.m_129783_();
		Border b = of(overworld);
		// With no border and clear false, every vanilla wall is left untouched. onServerStarted
		// relies on this to keep a world's saved walls.
		if (b == null && !clear) return;

		WorldBorder wall = overworld.m_6857_();
		// Example: a border centred at (100, -50) with size 2000 passes (100, -50) and 2000 to the
		// two calls; with no border they get (0, 0) and VANILLA_MAX.
		wall.m_61949_(b == null ? 0 : b.centerX(), b == null ? 0 : b.centerZ());
		wall.m_61917_(b == null ? VANILLA_MAX : b.size());

		// Every other level is reset to the defaults on each sync, even if it has a border of its
		// own.
		for (ServerLevel level : server.m_129785_()) {
			if (level != overworld) {
				level.m_6857_().m_61949_(0, 0);
				level.m_6857_().m_61917_(VANILLA_MAX);
			}
		}
	}

	/** Sync the vanilla border once the server has started. */
	public static void onServerStarted(ServerStartedEvent event) {
		// Load every level's global region first.
		for (ServerLevel level : event.getServer().m_129785_()) RegionStore.get(level).global();
		// clear is false, so at startup a world with no border keeps its vanilla walls as they
		// are.
		syncVanilla(event.getServer(), false);
	}

	// ---- Keeping blocks inside ---------------------------------------------

	/** Whether the border keeps this player out of this block. */
	public static boolean keepsOut(ServerLevel level, BlockPos pos, @Nullable Player player) {
		// The block is tested at its centre, so pos (10, 64, -3) is checked at (10.5, -2.5);
		// height plays no part.
		Border b = of(level);
		return b != null && !b.contains(pos.m_123341_() + 0.5, pos.m_123343_() + 0.5)
		       && !exempt(player);
	}

	/** Whether a player is excused from the border. */
	public static boolean exempt(@Nullable Player player) {
		if (player == null) return false;
		// A bypass counts before the operator test, so it excuses even players whom BspCore counts
		// as admins.
		if (RegionQuery.bypasses(player)) return true;
		// Operators are excused, unless BSP Core counts them as admins.
		return player instanceof ServerPlayer sp && sp.m_20310_(2) && !BspCore.isAdmin(sp);
	}

	// ---- Teleporting --------------------------------------------------------

	/**
	 * Cancel teleports that would land past the border, other than the
	 * teleport and spreadplayers commands.
	 */
	public static void onTeleport(EntityTeleportEvent event) {
		// Only teleports on a server level are checked.
		if (!(event.getEntity().m_9236_() instanceof ServerLevel level)) return;
		// Command teleports go through without a border check.
		if (event instanceof EntityTeleportEvent.TeleportCommand
		    || event instanceof EntityTeleportEvent.SpreadPlayersCommand) return;

		Entity entity = event.getEntity();
		// The player is the entity itself, else the m_6688_ result if that is a Player, else the
		// first Player among m_146897_. A teleport with no player involved is never cancelled.
		Player player = entity instanceof Player p
		    ? p : (entity.m_6688_() instanceof Player p2 ? p2 : null);
		if (player == null) {
			for (Entity rider : entity.m_146897_()) {
				if (rider instanceof Player p) {
					player = p;
					break;
				}
			}
		}
		if (player == null) return;

		// The target coordinates are rounded to a block, and keepsOut then tests that block's
		// centre.
		BlockPos to = BlockPos.m_274561_(event.getTargetX(), event.getTargetY(), event.getTargetZ());
		if (keepsOut(level, to, player)) {
			event.setCanceled(true);
			Protection.tellOnce(player, TELEPORT_MESSAGE);
		}
	}

	// ---- Walking ------------------------------------------------------------

	/**
	 * Tick one player's border. True: they crossed it and were moved back.
	 *
	 * @param before their previous position, used as the return spot if it is
	 *               inside the border
	 */
	static boolean tick(ServerPlayer player, MovementTracker.Tracked t, @Nullable Vec3 before) {
		ServerLevel level = player.m_284548_();
		Border b = of(level);
		// With no border both flags reset, so a border set later warns from the start.
		if (b == null) {
			t.borderWarned = false;
			t.edgeAsked = false;
			return false;
		}

		Vec3 pos = player.m_20182_();
		// The checks below read toEdge >= 0 as still inside and a negative value as crossed.
		double toEdge = b.toEdge(pos.f_82479_, pos.f_82481_);
		int warnAt = RegionGuardConfig.getOr(RegionGuardConfig.BORDER_WARN_DISTANCE, 10);
		boolean bypass = exempt(player);
		// Edge links are consulted within about a block of the wall; for exempt
		// players only while they are not far beyond it.
		boolean linked = toEdge <= EdgeLinks.REACH
		    && (!bypass || toEdge > -warnAt)
		    && EdgeLinks.atEdge(player, t, b, pos);

		// Exempt players are never moved back. edgeAsked resets only once they are more than
		// warnAt + 3 inside, which is beyond 13 blocks with the default of 10.
		if (bypass) {
			t.borderWarned = false;
			if (toEdge > warnAt + 3) t.edgeAsked = false;
			return false;
		}

		// Inside the border, a player is warned once on coming within warnAt, and re-armed only
		// after backing off past warnAt + 3. The 3-block gap keeps a player who hovers near warnAt
		// from being warned every tick. At 7.2 blocks the default text says 8; at 0.3 it says 1.
		if (toEdge >= 0) {
			if (toEdge <= warnAt && !t.borderWarned) {
				t.borderWarned = true;
				String m = RegionQuery.value(level, player.m_20183_(), Flags.BORDER_WARNING);
				player.m_5661_(Component.m_237113_(m != null ? m
						: "The edge of the world is " + Math.max(1, (int) Math.ceil(toEdge))
						+ " blocks away."), true);
			} else if (toEdge > warnAt + 3) {
				// Backed well off: the next approach warns again.
				t.borderWarned = false;
				t.edgeAsked = false;
			}
			return false;
		}

		// The previous position is reused only if it lies inside; otherwise safeInside clamps the
		// current one.
		Vec3 target = before != null && b.contains(before.f_82479_, before.f_82481_)
		    ? before : safeInside(level, b, pos);
		move(player, level, target);
		// Set so that landing back inside, within warnAt, raises no second warning.
		t.borderWarned = true;
		// linked was computed before the move. When EdgeLinks.atEdge took part, the edge message
		// is not sent.
		if (!linked) {
			String m = RegionQuery.value(level, player.m_20183_(), Flags.BORDER_MESSAGE);
			player.m_5661_(Component.m_237113_(m != null ? m : "You have reached the edge of the world."), true);
		}
		return true;
	}

	/** Move the player, or whatever they ride, to a spot. */
	private static void move(ServerPlayer player, ServerLevel level, Vec3 to) {
		// The code treats a result equal to the player itself as riding nothing.
		Entity ridden = player.m_20201_();
		if (ridden != player) {
			// Move the vehicle so the rider keeps their seat offset.
			Vec3 seat = player.m_20182_().m_82546_(ridden.m_20182_());
			// The seat offset is kept: a rider 0.6 above its vehicle, sent to (5, 70, 5), puts the
			// vehicle at (5, 69.4, 5).
			ridden.m_6021_(to.f_82479_ - seat.f_82479_, to.f_82480_ - seat.f_82480_, to.f_82481_ - seat.f_82481_);
			ridden.m_20256_(Vec3.f_82478_);
			resetVehicle(ridden);
		} else {
			player.m_8999_(level, to.f_82479_, to.f_82480_, to.f_82481_, player.m_146908_(), player.m_146909_());
			// Follows the server-side move so that the connection's tracked position matches the
			// new one.
			settle(player);
		}
		player.m_20256_(Vec3.f_82478_);
		player.f_19789_ = 0;
	}

	/** Send the vehicle's driver its new position. */
	public static void resetVehicle(Entity vehicle) {
		// Nothing is sent unless the driver is a ServerPlayer with a non-null f_8906_.
		if (vehicle.m_6688_() instanceof ServerPlayer driver
		    && driver.f_8906_ != null) {
			driver.f_8906_.m_9829_(new ClientboundMoveVehiclePacket(vehicle));
		}
	}

	/**
	 * Reset the connection's position tracking after a server-side move, so the
	 * client's next move packet is not read as a move of its own.
	 */
	public static void settle(ServerPlayer player) {
		// Nothing is reset if the connection does not implement the accessor.
		if (player.f_8906_ instanceof ServerGamePacketListenerAccessor c) {
			c.bsp_region_guard$resetPosition();
		}
	}

	// ---- Finding solid ground ----------------------------------------------

	/** A standing spot just inside the border, near {@code from}. */
	static Vec3 safeInside(ServerLevel level, Border b, Vec3 from) {
		// The target is clamped MARGIN (1.5) in from the edge, and the player's own height is the
		// preferred Y.
		Vec3 in = b.clampInside(from, MARGIN);
		return standingSpot(level, in.f_82479_, in.f_82481_, from.f_82480_);
	}

	/**
	 * A spot to stand on in the column at {@code (xd, zd)}.
	 *
	 * <p>Without a ceiling the top of the column is tried first; then the column
	 * is searched outwards from the preferred height, and failing that the top
	 * of the column is used.
	 */
	public static Vec3 standingSpot(ServerLevel level, double xd, double zd, double preferYd) {
		// Coordinates are floored, so -0.5 becomes column -1, and every result is centred on x +
		// 0.5 and z + 0.5.
		int x = Mth.m_14107_(xd);
		int z = Mth.m_14107_(zd);
		// x >> 4 and z >> 4 are the column's chunk coordinates; for example, x = -1 gives chunk
		// -1.
		level.m_6325_(x >> 4, z >> 4);

		// The preferred height is clamped into the level's limits so feet and head can fit; a
		// preferYd of 500 becomes m_151558_() - 2.
		int prefer = Mth.m_14045_(Mth.m_14107_(preferYd), level.m_141937_() + 1, level.m_151558_() - 2);

		// The heightmap top is tried first only when f_63856_ is false.
		if (!level.m_6042_().f_63856_()) {
			int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
			if (standable(level, x, top, z)) return new Vec3(x + 0.5, top, z + 0.5);
		}

		// Search out from the preferred height, so indoors reads as indoors.
		for (int d = 0; d < level.m_141928_(); d++) {
			for (int y : new int[] { prefer - d, prefer + d }) {
				if (y <= level.m_141937_() || y >= level.m_151558_() - 1) continue;
				if (standable(level, x, y, z)) return new Vec3(x + 0.5, y, z + 0.5);
			}
		}

		// This fallback height is not checked with standable.
		BSPRegionGuard.LOGGER.debug("No standing room at {}, {}; using the surface", x, z);
		return new Vec3(x + 0.5,
		    level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z), z + 0.5);
	}

	/**
	 * Solid ground near {@code (xd, zd)}, searched in growing squares up to
	 * {@link #GROUND_SEARCH} blocks out, skipping columns within three blocks of
	 * the border. Water is used if no dry ground is found, and the top of the
	 * column after that.
	 *
	 * @param border null refuses nothing
	 */
	public static Vec3 groundSpot(ServerLevel level, @Nullable Border border, double xd, double zd, double preferYd) {
		// Levels with a ceiling are searched by column instead.
		if (level.m_6042_().f_63856_()) return standingSpot(level, xd, zd, preferYd);

		int x0 = Mth.m_14107_(xd);
		int z0 = Mth.m_14107_(zd);
		Vec3 water = null;
		// Columns are visited ring by ring, by their larger axis distance r, so every column at
		// distance 1 is tried before any at distance 2. r = 0 is the start column itself.
		for (int r = 0; r <= GROUND_SEARCH; r++) {
			for (int dx = -r; dx <= r; dx++) {
				for (int dz = -r; dz <= r; dz++) {
					// Only a ring's outline is kept, but the loop still walks the whole square: at
					// r = 12 that is 625 checks for 96 columns.
					if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
					int x = x0 + dx;
					int z = z0 + dz;
					// Columns less than 3 blocks from the edge are refused, which includes any
					// column outside it.
					if (border != null && border.toEdge(x + 0.5, z + 0.5) < 3) continue;
					Surface s = surface(level, x, z);
					if (s.ground()) return new Vec3(x + 0.5, s.y(), z + 0.5);
					// Only the first water column found is kept, so the nearest ring wins.
					if (water == null && s.water()) water = new Vec3(x + 0.5, s.y(), z + 0.5);
				}
			}
		}

		if (water != null) return water;

		BSPRegionGuard.LOGGER.debug("No dry ground near {}, {}; using the top of the column", x0, z0);
		// The last fallback uses the start column even if the border check refused it.
		return new Vec3(x0 + 0.5,
		    level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x0, z0), z0 + 0.5);
	}

	/** What is there to land on, and where it stands. */
	private record Surface(double y, boolean ground, boolean water) {}

	/**
	 * Scan the column downwards from its first blocking block: never upwards, so a
	 * player in a cave gets a ledge they can walk, and not the roof of the room.
	 */
	private static Surface surface(ServerLevel level, int x, int z) {
		level.m_6325_(x >> 4, z >> 4);
		// The scan starts at the heightmap top and only ever moves down.
		int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
		// The scan sinks while the block below is passable or is Blocks.f_50375_, and stops one
		// block above the level's floor.
		while (y > level.m_141937_() + 1
		       && (passable(level, new BlockPos(x, y - 1, z))
		           || level.m_8055_(new BlockPos(x, y - 1, z)).m_60713_(Blocks.f_50375_))) {
			y--;
		}
		BlockPos groundPos = new BlockPos(x, y - 1, z);
		BlockPos feet = new BlockPos(x, y, z);
		BlockState ground = level.m_8055_(groundPos);

		// A fluid ends the scan but is never ground; water with room above it
		// is kept as a last resort.
		if (!ground.m_60819_().m_76178_()) {
			boolean water = ground.m_60819_().m_205070_(FluidTags.f_13131_)
			    && clear(level, feet) && clear(level, feet.m_7494_());
			return new Surface(y, false, water);
		}
		// ok needs a non-empty collision shape, a ground block that is neither harmful nor in
		// either tag, and clear feet and head cells.
		VoxelShape shape = ground.m_60812_(level, groundPos);
		boolean ok = !shape.m_83281_() && !harmful(ground)
		    && !ground.m_204336_(BlockTags.f_13035_)
		    && !ground.m_204336_(BlockTags.f_13106_)
		    && clear(level, feet) && clear(level, feet.m_7494_());
		// The standing height is the top of the ground's shape: a full block under y = 70 gives
		// 70, and a half-height one gives 69.5. When ok is false, y comes back with ground false.
		return new Surface(ok ? y - 1 + shape.m_83297_(Direction.Axis.Y) : y, ok, false);
	}

	/** Something the scan sinks through: no collision, no fluid, nothing harmful. */
	private static boolean passable(Level level, BlockPos pos) {
		BlockState s = level.m_8055_(pos);
		// The test is the same as clear's; passable is used on the block below during the scan,
		// and clear on the feet and head cells.
		return s.m_60812_(level, pos).m_83281_() && s.m_60819_().m_76178_() && !harmful(s);
	}

	/** Free to stand in. */
	private static boolean clear(Level level, BlockPos pos) {
		BlockState s = level.m_8055_(pos);
		return s.m_60812_(level, pos).m_83281_() && s.m_60819_().m_76178_() && !harmful(s);
	}

	/** Blocks that hurt or trap whoever stands in or on them. */
	private static boolean harmful(BlockState s) {
		// A harmful block ends the downward scan in surface, and it is never accepted as ground.
		return s.m_204336_(BlockTags.f_13076_)
		    || s.m_204336_(BlockTags.f_13087_)
		    || s.m_60713_(Blocks.f_50450_)
		    || s.m_60713_(Blocks.f_50128_)
		    || s.m_60713_(Blocks.f_152499_)
		    || s.m_60713_(Blocks.f_50685_)
		    || s.m_60713_(Blocks.f_50070_)
		    || s.m_60713_(Blocks.f_152588_);
	}

	/**
	 * Tests one cell for standingSpot: the block below must pass m_60783_ against Direction.UP and
	 * hold no fluid.
	 */
	private static boolean standable(Level level, int x, int y, int z) {
		BlockPos feet = new BlockPos(x, y, z);
		BlockState below = level.m_8055_(feet.m_7495_());
		if (!below.m_60783_(level, feet.m_7495_(), Direction.UP)) return false;
		// A block holding fluid is no floor.
		if (!below.m_60819_().m_76178_()) return false;
		// The feet cell needs no collision and no fluid, while the head cell only needs no
		// collision, so fluid at head height is accepted here, unlike in clear.
		return level.m_8055_(feet).m_60812_(level, feet).m_83281_()
		    && level.m_8055_(feet).m_60819_().m_76178_()
		    && level.m_8055_(feet.m_7494_()).m_60812_(level, feet.m_7494_()).m_83281_();
	}
}
