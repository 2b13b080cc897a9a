/*
 * Turns regions into mines with a protective shell, decides where players are sent, and drives
 * timed resets. A reset moves players out of the box, plans a MineFiller job and queues it in
 * JOBS. onServerTick then works through that queue against one shared block budget per tick and
 * runs any login checks that are due. Once a second it also calls tick(), which starts missing
 * timers, resets due mines and sends each warning once, recording it in WARNED. All state is
 * static and shared across every level, so fills, schedules and unsticking only move forward while
 * onServerTick and onLoggedIn are being called; clearAll drops all of it.
 */
package com.tortavik.bsp_region_guard.mine;

import com.tortavik.bsp_region_guard.RegionGuardConfig;
import com.tortavik.bsp_region_guard.api.Cuboid;
import com.tortavik.bsp_region_guard.flag.FlagLocation;
import com.tortavik.bsp_region_guard.flag.Flags;
import com.tortavik.bsp_region_guard.flag.State;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionStore;
import com.tortavik.bsp_region_guard.region.RegionType;
import com.tortavik.bsp_region_guard.storage.RegionMirror;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.jetbrains.annotations.Nullable;

/** Mine lifecycle — creating one, its shell, timed resets, and moving
 *  players out of the way. */
public final class Mines {

    /**
     * Not instantiable; everything here is static.
     */
    private Mines() {}

    // =====================================================================
    // Creation
    // =====================================================================

    /** Turns a region into a mine. The player breaks blocks, places none. */
    public static void makeMine(RegionStore store, Region r) {
        // Changing type drops any schedule carried over from a past life.
        if (r.type() != RegionType.MINE) r.typeData().m_128473_("nextResetAt");
        // The type test has to come before setType, because after this line the type is always
        // MINE and a stale nextResetAt would never be dropped.
        r.setType(RegionType.MINE);
        r.setFlag(Flags.BLOCK_BREAK, State.ALLOW);
        r.setFlag(Flags.BLOCK_PLACE, State.DENY);
        // One touch covers the type change and both flag changes.
        store.touch(r);
    }

    /** The shell around a mine — a PROTECTED region grown by {@code radius}
     *  on every side, clamped to the level's height. Created when missing,
     *  resized otherwise, and returned. */
    public static Region makeShell(ServerLevel level, RegionStore store, Region mine, int radius) {
        Cuboid b = mine.bounds();
        // Only Y is clamped; X and Z always grow by the full radius. Example: a mine spanning y
        // 10..20 with radius 5 gives y 5..25, unless that passes the level limits. The top limit
        // has 1 subtracted because Cuboid maxima are inclusive.
        Cuboid grown = new Cuboid(
                b.minX() - radius, Math.max(level.m_141937_(), b.minY() - radius), b.minZ() - radius,
                b.maxX() + radius, Math.min(level.m_151558_() - 1, b.maxY() + radius), b.maxZ() + radius);

        // The id comes from the mine id, so a repeat call finds the same shell and resizes it
        // rather than adding a second one.
        String id = mine.id() + "_shell";
        Region shell = store.get(id);
        if (shell == null) {
            shell = new Region(id, level.m_46472_(), grown, RegionType.PROTECTED);
            shell.setName(mine.name() + " shell");
            // Starting one below the mine is not enough by itself; the check further down also
            // covers an existing shell whose priority has changed since.
            shell.setPriority(mine.priority() - 1);
            shell.setFlag(Flags.BUILD, State.ALLOW);
            shell.setFlag(Flags.BLOCK_PLACE, State.DENY);
            shell.setFlag(Flags.MINE_ONLY_BREAK, State.ALLOW);
            store.add(shell);
        } else {
            // An existing shell keeps its name, flags and priority; only its bounds follow the new
            // radius.
            shell.setBounds(grown);
            store.touch(shell);
        }
        // The mine must win where the two meet.
        if (mine.priority() <= shell.priority()) {
            mine.setPriority(shell.priority() + 1);
            store.touch(mine);
        }
        return shell;
    }

    // =====================================================================
    // Spawning people in
    // =====================================================================

    /** Where players are sent. The configured point when there is one and
     *  its dimension is loaded, else the middle of the mine, placed above
     *  its top and on the terrain surface. */
    public static FlagLocation spawnOf(ServerLevel level, Region mine) {
        FlagLocation set = MineData.spawn(mine);
        // The configured point is used only when its dimension resolves to a level on this server;
        // otherwise the mine's own centre is used.
        if (set != null && level.m_7654_().m_129880_(set.dimension()) != null) return set;

        Cuboid b = mine.bounds();
        // Block maxima are inclusive, so the +1 gives the true middle: minX 0 and maxX 9 give x =
        // 5.0, the centre of ten blocks.
        double x = (b.minX() + b.maxX() + 1) / 2.0;
        double z = (b.minZ() + b.maxZ() + 1) / 2.0;
        // The higher of the mine's top and the heightmap at the centre.
        int y = Math.max(b.maxY() + 1,
                level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
                        (int) Math.floor(x), (int) Math.floor(z)));
        return FlagLocation.of(level, x, y, z, 0f, 0f);
    }

    /**
     * Turns inclusive block bounds into a box that covers whole blocks: blocks 0..9 become 0.0 to
     * 10.0 on each axis. Callers must make sure bounds are non-null.
     */
    private static net.minecraft.world.phys.AABB boxOf(Region mine) {
        Cuboid b = mine.bounds();
        return new net.minecraft.world.phys.AABB(b.minX(), b.minY(), b.minZ(),
                b.maxX() + 1, b.maxY() + 1, b.maxZ() + 1);
    }

    /** The mine the player's body touches, if any — the highest priority
     *  wins, ties going to the lower id. */
    @Nullable
    public static Region mineHolding(net.minecraft.server.level.ServerPlayer player) {
        RegionStore store = RegionStore.get(player.m_284548_());
        // Without any bounded region there can be no mine, so the scan of every region is skipped.
        if (!store.hasBoundedRegions()) return null;
        net.minecraft.world.phys.AABB body = player.m_20191_();
        Region best = null;
        for (Region r : store.all()) {
            // Regions without bounds or corners are skipped before boxOf, which needs bounds.
            if (r.type() != RegionType.MINE || r.bounds() == null || !r.hasCorners()) continue;
            if (!body.m_82381_(boxOf(r))) continue;
            // Example: two mines touched at priority 3 with ids "a" and "b" give "a"; a priority 4
            // mine beats both whatever its id.
            if (best == null || r.priority() > best.priority()
                    || (r.priority() == best.priority() && r.id().compareTo(best.id()) < 0)) best = r;
        }
        return best;
    }

    /** Players currently inside the mine. */
    public static List<net.minecraft.server.level.ServerPlayer> playersInside(ServerLevel level, Region mine) {
        net.minecraft.world.phys.AABB box = boxOf(mine);
        List<net.minecraft.server.level.ServerPlayer> out = new ArrayList<>();
        // Only players in this level are tested, against the same whole-block box that mineHolding
        // uses.
        for (net.minecraft.server.level.ServerPlayer p : level.m_6907_()) {
            if (p.m_20191_().m_82381_(box)) out.add(p);
        }
        return out;
    }

    /** Players within 48 blocks of the mine — they get the message even from outside. */
    static List<net.minecraft.server.level.ServerPlayer> playersNear(ServerLevel level, Region mine) {
        Cuboid b = mine.bounds();
        // This builds the same whole-block box as boxOf, widened by the 48 named in the doc
        // comment.
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(
                b.minX(), b.minY(), b.minZ(), b.maxX() + 1, b.maxY() + 1, b.maxZ() + 1).m_82400_(48);
        List<net.minecraft.server.level.ServerPlayer> out = new ArrayList<>();
        for (net.minecraft.server.level.ServerPlayer p : level.m_6907_()) {
            if (box.m_82390_(p.m_20182_())) out.add(p);
        }
        return out;
    }

    // =====================================================================
    // Reset
    // =====================================================================

    /** Fill a mine right now and tell the mirror, if one is active.
     *  Returns a message for the caller. */
    public static String reset(ServerLevel level, RegionStore store, Region mine) {
        // The mirror hears of the reset whenever the region is still a mine, including calls that
        // returned an error message for an empty fill table or an unusable plan.
        String message = resetQuietly(level, store, mine);
        if (RegionMirror.active() != null && mine.type() == RegionType.MINE) {
            RegionMirror.active().publish("mine-reset", level.m_46472_().m_135782_().toString(), mine.id(), "");
        }
        return message;
    }

    public static String resetQuietly(ServerLevel level, RegionStore store, Region mine) {
        // The early returns leave players, the schedule and the warnings untouched.
        if (mine.type() != RegionType.MINE || mine.bounds() == null) {
            return mine.id() + " is not a mine.";
        }
        List<MineData.Entry> fill = MineData.fill(mine);
        if (fill.isEmpty()) {
            return mine.id() + " has no blocks in its fill table yet (/rg mine add).";
        }

        FlagLocation spawn = spawnOf(level, mine);
        // A null dest leaves players where they are, but they still get the resetting message.
        ServerLevel dest = level.m_7654_().m_129880_(spawn.dimension());

        // Whoever is inside is moved out before the fill starts.
        for (net.minecraft.server.level.ServerPlayer p : playersInside(level, mine)) {
            if (dest != null) {
                p.m_8999_(dest, spawn.x(), spawn.y(), spawn.z(), spawn.yaw(), spawn.pitch());
            }
            p.m_5661_(net.minecraft.network.chat.Component.m_237113_(
                    mine.name() + " is resetting."), true);
        }

        MineFiller.Job job;
        try {
            // Planning happens after the players have been moved, so a plan that throws still
            // leaves them at the spawn.
            job = MineFiller.plan(level, mine.bounds(), fill, level.m_213780_(), MineData.filler(mine));
        } catch (IllegalArgumentException e) {
            // An unusable plan is reported to the caller, not thrown.
            return e.getMessage();
        }
        // Jobs are added at the tail, so fills run in the order their resets happened.
        JOBS.add(job);

        // The clock starts *now* — a slow fill must not eat the next reset.
        int interval = MineData.intervalSeconds(mine);
        if (interval > 0) {
            // Example: an interval of 300 puts the next reset 300000 ms from now. The multiply is
            // done in long.
            MineData.setNextResetAt(mine, System.currentTimeMillis() + interval * 1000L);
            store.touchTimer(mine);
        }
        // A reset starts a new cycle, so the warnings can be given again.
        WARNED.removeIf(k -> k.startsWith(mine.id() + "@"));

        // The event and the log both report job.total(), the block count of the plan.
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new com.tortavik.bsp_region_guard.api.event.MineResetEvent(level, mine.id(), job.total()));
        for (net.minecraft.server.level.ServerPlayer p : playersNear(level, mine)) {
            p.m_5661_(net.minecraft.network.chat.Component.m_237113_(
                    mine.name() + " has been reset."), false);
        }
        com.tortavik.bsp_region_guard.BSPRegionGuard.LOGGER.info(
                "Mine {} in {} resetting: {} blocks", mine.id(), level.m_46472_().m_135782_(), job.total());
        return mine.id() + " is resetting (" + job.total() + " blocks).";
    }

    /** Seconds until a mine's next reset, -1 for never. */
    public static long secondsToReset(Region mine) {
        long at = MineData.nextResetAt(mine);
        // A non-positive time means no schedule, so -1. Integer division truncates: 1500 ms left
        // gives 1, and a time already past is clamped to 0.
        return at <= 0 ? -1 : Math.max(0, (at - System.currentTimeMillis()) / 1000L);
    }

    /** (Re)schedule a mine, starting the clock now. */
    public static void schedule(RegionStore store, Region mine, int seconds) {
        // When seconds is zero or less, only the interval is stored and nextResetAt is kept, but
        // tick skips such mines.
        MineData.setIntervalSeconds(mine, seconds);
        if (seconds > 0) MineData.setNextResetAt(mine, System.currentTimeMillis() + seconds * 1000L);
        store.touch(mine);
    }

    // =====================================================================
    // Logging in inside one
    // =====================================================================
    //
    // A player who logs back in inside a mine that reset while they were
    // away can be stuck in its blocks; they are checked shortly after
    // logging in.

    private record LoginCheck(net.minecraft.server.level.ServerPlayer player, int dueTick) {}

    /** Players still owed their check, keyed by id so a quick reconnect
     *  does not hold two of them. */
    private static final java.util.Map<java.util.UUID, LoginCheck> LOGIN_CHECKS = new java.util.HashMap<>();

    /** Ticks after logging in before the check runs. */
    public static final int LOGIN_CHECK_TICKS = 40;

    public static void onLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer p) {
            // Due at the current server tick plus 40. put replaces any earlier check for the same
            // UUID, so a reconnect pushes the check back.
            LOGIN_CHECKS.put(p.m_20148_(), new LoginCheck(p, p.f_8924_.m_129921_() + LOGIN_CHECK_TICKS));
        }
    }

    /** De-embed a player from the blocks of a mine they logged back into,
     *  and say so. Returns whether they were moved. */
    public static boolean unstick(net.minecraft.server.level.ServerPlayer p) {
        // Returns false at once when either player-state test fails, before any region lookup.
        if (p.m_5833_() || !p.m_6084_()) return false;
        Region mine = mineHolding(p);
        if (mine == null) return false;
        ServerLevel level = p.m_284548_();
        // Trapped in the blocks is the hard fact — "inside the box" alone
        // would move someone merely standing in a mine that just reset.
        if (!inBlocks(level, p)) return false;

        FlagLocation spawn = spawnOf(level, mine);
        ServerLevel dest = level.m_7654_().m_129880_(spawn.dimension());
        // With the spawn dimension not loaded, the player stays put and the result is false.
        if (dest == null) return false;
        p.m_8999_(dest, spawn.x(), spawn.y(), spawn.z(), spawn.yaw(), spawn.pitch());
        p.m_5661_(net.minecraft.network.chat.Component.m_237113_(
                mine.name() + " reset while you were away."), true);
        com.tortavik.bsp_region_guard.BSPRegionGuard.LOGGER.info(
                "Moved {} out of the blocks of mine {} after logging in",
                p.m_36316_().getName(), mine.id());
        return true;
    }

    /** Actually inside a block, not just touching one: the player's box is
     *  shrunk a little before asking for the block shapes it collides with. */
    static boolean inBlocks(ServerLevel level,
            net.minecraft.server.level.ServerPlayer p) {
        for (net.minecraft.world.phys.shapes.VoxelShape shape
                : level.m_186434_(p, p.m_20191_().m_82406_(1.0E-5))) {
            if (!shape.m_83281_()) return true;
        }
        return false;
    }

    /** Run the checks that are due. */
    private static void runLoginChecks(MinecraftServer server) {
        // An empty map skips building an iterator on every tick.
        if (LOGIN_CHECKS.isEmpty()) return;
        int now = server.m_129921_();
        var it = LOGIN_CHECKS.entrySet().iterator();
        while (it.hasNext()) {
            LoginCheck check = it.next().getValue();
            // Checks not yet due stay in the map for a later tick.
            if (check.dueTick() > now) continue;
            // The entry is removed before unstick runs, so each check runs at most once, whatever
            // unstick returns.
            it.remove();
            net.minecraft.server.level.ServerPlayer p = check.player();
            // Removed or disconnected since: leave them be.
            if (p.m_213877_() || p.m_9232_()) continue;
            unstick(p);
        }
    }

    /** Still owed a check. */
    public static boolean loginCheckPending(java.util.UUID player) {
        return LOGIN_CHECKS.containsKey(player);
    }

    // =====================================================================
    // Tick orchestration — fills, warnings and due resets
    // =====================================================================

    private static final Deque<MineFiller.Job> JOBS = new ArrayDeque<>();
    /** Warnings already given, per mine ("id@seconds"), so each is given
     *  once until the next reset. */
    private static final Set<String> WARNED = new HashSet<>();
    /**
     * Starts at 0, so the first tick always runs the once-a-second pass.
     */
    private static long lastCheckMs;

    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so the work runs once per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();

        runLoginChecks(server);

        // Fills draw from one shared budget per tick.
        int budget = RegionGuardConfig.getOr(RegionGuardConfig.MINE_BLOCKS_PER_TICK, 20000);
        while (budget > 0 && !JOBS.isEmpty()) {
            MineFiller.Job job = JOBS.peek();
            budget -= job.apply(budget);
            if (job.done()) JOBS.poll();
        }

        // Resets started by tick() only queue their jobs, so those fills begin on the next tick.
        tick(server);
    }

    /** Seconds before a reset at which nearby players are warned. Unset
     *  values fall back to 60 and 10. */
    static List<Integer> warnSeconds() {
        List<? extends Integer> cfg = RegionGuardConfig.getOr(
                RegionGuardConfig.MINE_WARN_SECONDS, List.of(60, 10));
        // A fresh copy is returned, so callers never hold the configured list itself.
        return cfg == null ? List.of(60, 10) : new ArrayList<>(cfg);
    }

    /** Once a second: start missing timers, reset due mines and warn. */
    private static void tick(MinecraftServer server) {
        long now = System.currentTimeMillis();
        // Wall-clock throttle; a tick that comes sooner than one second after the last pass does
        // nothing.
        if (now - lastCheckMs < 1000) return;
        lastCheckMs = now;

        for (ServerLevel level : server.m_129785_()) {
            RegionStore store = RegionStore.get(level);
            // Nothing bounded here, so no mine could be in it.
            if (!store.hasBoundedRegions()) continue;
            // A copy is iterated, so the loop does not depend on what reset or touchTimer do to
            // the store's collection.
            for (Region mine : new ArrayList<>(store.all())) {
                if (mine.type() != RegionType.MINE) continue;
                if (MineData.intervalSeconds(mine) <= 0 || mine.bounds() == null) continue;

                long at = MineData.nextResetAt(mine);
                // A scheduled mine without a next reset time starts its
                // clock now rather than resetting immediately.
                if (at <= 0) {
                    MineData.setNextResetAt(mine, now + MineData.intervalSeconds(mine) * 1000L);
                    store.touchTimer(mine);
                    continue;
                }
                // Truncated to whole seconds: 1999 ms gives 1, while 999 ms gives 0 and triggers
                // the reset.
                long left = (at - now) / 1000;

                if (left <= 0) {
                    // A reset that can't start waits a full interval too; one that starts sets the
                    // next reset time again and clears this mine's warnings.
                    MineData.setNextResetAt(mine, now + MineData.intervalSeconds(mine) * 1000L);
                    store.touchTimer(mine);
                    reset(level, store, mine);
                    continue;
                }
                // Example: with warnings 60 and 10, "id@60" fires when left first drops to 60 or
                // less and "id@10" at 10 or less. If the first pass sees left = 5, both fire in
                // the same pass. Each message shows the real seconds left, not the warning value,
                // and is sent twice with the boolean flag differing.
                for (int warn : warnSeconds()) {
                    String key = mine.id() + "@" + warn;
                    if (left <= warn && !WARNED.contains(key)) {
                        WARNED.add(key);
                        for (net.minecraft.server.level.ServerPlayer p : playersNear(level, mine)) {
                            p.m_5661_(net.minecraft.network.chat.Component.m_237113_(
                                    mine.name() + " resets in " + left + " seconds."), false);
                            p.m_5661_(net.minecraft.network.chat.Component.m_237113_(
                                    mine.name() + " resets in " + left + " s"), true);
                        }
                    }
                }
            }
        }
    }

    /** Whether any fill is still running. */
    public static boolean busy() {
        return !JOBS.isEmpty();
    }

    /** Finish every queued fill at once. */
    public static void flush() {
        while (!JOBS.isEmpty()) {
            MineFiller.Job job = JOBS.poll();
            // Each job is given an unlimited budget as it leaves the queue.
            job.apply(Integer.MAX_VALUE);
        }
    }

    public static void clearAll() {
        // Queued fills are dropped without being applied; lastCheckMs keeps its value.
        JOBS.clear();
        WARNED.clear();
        LOGIN_CHECKS.clear();
    }

    /** The first mine among the regions at a position, if any. */
    @Nullable
    public static Region mineAt(RegionStore store, BlockPos pos) {
        // Returns the first mine in store.at order, with no priority tie-break as in mineHolding.
        for (Region r : store.at(pos)) {
            if (r.type() == RegionType.MINE) return r;
        }
        return null;
    }
}
