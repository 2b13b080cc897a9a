/*
 * Buffers region create, change and remove notices by dimension and id, merging repeats so each
 * region yields at most one RegionChangedEvent per server tick. note records or merges a pending
 * entry under the class lock. onServerTick calls flush at the end of each tick; flush takes a
 * snapshot, clears both maps and posts outside the lock. RENAMED_AWAY lives only until the next
 * flush and lets chained renames within one tick report the first id. clear drops everything
 * without posting.
 */
package com.tortavik.bsp_region_guard.region;

import com.tortavik.bsp_region_guard.api.event.RegionChangedEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Coalesces a region's edits into one {@link RegionChangedEvent} per tick.
 */
public final class RegionChanges {
    /**
     * One coalesced change; {@code renamedFrom} is the id a rename came
     * from, if any.
     */
    private record Pending(
        ResourceKey<Level> dimension, String id, RegionChangedEvent.Change change,
        int version, boolean timerOnly, @Nullable String renamedFrom) {

        @Override
        public @Nullable String renamedFrom() {
            return renamedFrom;
        }
    }

    /** The latest un-drained edit per region, by {@code dimension|id}. */
    private static final Map<String, Pending> PENDING = new LinkedHashMap<>();

    /**
     * For a region created by a rename and removed again before the flush,
     * the id it was renamed from, by {@code dimension|id}.
     */
    private static final Map<String, String> RENAMED_AWAY = new HashMap<>();

    private RegionChanges() {}

    /**
     * Synchronized with flush and clear, so notes from any thread land in one buffer.
     */
    static synchronized void note(
        ResourceKey<Level> dimension,
        String id,
        RegionChangedEvent.Change change,
        int version,
        boolean timerOnly,
        @Nullable String renamedFrom
    ) {
        // The key joins the dimension's location and the id, so the same id in two dimensions
        // never merges.
        String key = dimension.m_135782_() + "|" + id;
        // follow a chain of renames within the tick back to the first id
        if (renamedFrom != null) {
            // Example: if region b was created as a rename from a and then removed in this tick,
            // RENAMED_AWAY maps b to a, so a note for c renamed from b reports a.
            renamedFrom = RENAMED_AWAY.getOrDefault(
                dimension.m_135782_() + "|" + renamedFrom, renamedFrom);
        }
        Pending was = PENDING.get(key);
        if (
            was != null
                && was.change() == RegionChangedEvent.Change.CREATED
                && change == RegionChangedEvent.Change.REMOVED
                && was.renamedFrom() != null
        ) {
            // a renamed region removed again: remember where it came from
            RENAMED_AWAY.put(key, was.renamedFrom());
        }
        Pending now = new Pending(dimension, id, change, version, timerOnly, renamedFrom);
        if (was != null) {
            // The version always takes the newest value. In the REMOVED and CHANGED cases, any
            // follow-up other than the paired one replaces the pending notice; for example,
            // CHANGED then REMOVED leaves REMOVED.
            now = switch (was.change()) {
                // created then removed cancels out; any other follow-up stays a creation
                case CREATED -> change == RegionChangedEvent.Change.REMOVED
                    ? null
                    : new Pending(dimension, id, RegionChangedEvent.Change.CREATED, version, false,
                        renamedFrom != null ? renamedFrom : was.renamedFrom());
                // removed then created again reads as a change
                case REMOVED -> change == RegionChangedEvent.Change.CREATED
                    ? new Pending(dimension, id, RegionChangedEvent.Change.CHANGED, version, false, renamedFrom)
                    : now;
                // two changes merge; timer-only only if both were
                case CHANGED -> change == RegionChangedEvent.Change.CHANGED
                    ? new Pending(dimension, id, RegionChangedEvent.Change.CHANGED, version, was.timerOnly() && timerOnly, null)
                    : now;
            };
        }
        // Null only comes from created-then-removed, so nothing is posted for a region that
        // existed only within the tick.
        if (now == null) PENDING.remove(key);
        else PENDING.put(key, now);
    }

    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase flushes, so notes made during a tick are posted once, after it.
        if (event.phase == TickEvent.Phase.END) flush(event.getServer());
    }

    /** Posts the coalesced edits and clears the buffer. */
    public static void flush(MinecraftServer server) {
        List<Pending> out;
        // Events are posted after the lock is released; notes made by event handlers go into the
        // emptied buffer and appear on the next flush.
        synchronized (RegionChanges.class) {
            if (PENDING.isEmpty()) {
                // Cleared even when nothing is pending, so rename links never outlive the tick.
                RENAMED_AWAY.clear();
                return;
            }
            out = new ArrayList<>(PENDING.values());
            PENDING.clear();
            RENAMED_AWAY.clear();
        }
        for (Pending pending : out) {
            ServerLevel level = server.m_129880_(pending.dimension());
            // A notice for a dimension the server does not return is dropped.
            if (level != null) {
                MinecraftForge.EVENT_BUS.post(new RegionChangedEvent(
                    level, pending.id(), pending.change(), pending.version(),
                    pending.timerOnly(), pending.renamedFrom()));
            }
        }
    }

    /**
     * Discards pending notices without posting them.
     */
    public static synchronized void clear() {
        PENDING.clear();
        RENAMED_AWAY.clear();
    }
}
