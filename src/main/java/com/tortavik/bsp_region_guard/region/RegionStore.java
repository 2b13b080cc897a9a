/*
 * Keeps every region of one dimension in an insertion-ordered id map, plus a spatial index of the
 * non-global regions, and saves them with the world. Each write method (add, remove, renameId,
 * touch, touchTimer) keeps the map and the index in step, bumps the affected region's version,
 * reports each affected region to RegionChanges, and calls changed() once at the end. Reads go
 * straight to the live map. at() combines the index with the parent chain to pick the regions that
 * apply at a point. Loading fills the map directly, rebuilds the index once, and migrates owner
 * flags.
 */
package com.tortavik.bsp_region_guard.region;

import com.tortavik.bsp_region_guard.BSPRegionGuard;
import com.tortavik.bsp_region_guard.api.Cuboid;
import com.tortavik.bsp_region_guard.api.event.RegionChangedEvent;
import com.tortavik.bsp_region_guard.claim.OwnerFlags;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * All the regions of ONE dimension, persisted with the world.
 *
 * <p>Regions nest: each optionally names a {@code parent}. {@link #all} lists the regions in insertion
 * order. {@link #at} answers through a spatial index of the bounded regions; the global region is not
 * indexed and is always added last.
 */
public final class RegionStore extends SavedData {
    /**
     * The name under which get() asks the level for this store.
     */
    public static final String NAME = "bsp_region_guard_regions";

    /**
     * Every region passed to add() must match this key; load() keeps regions that name another
     * one.
     */
    private final ResourceKey<Level> dimension;

    /** All regions in this dimension, in insertion order, the §GLOBAL one included. */
    private final Map<String, Region> regions = new LinkedHashMap<>();

    /** Spatial index of the bounded regions. */
    private final RegionIndex index = new RegionIndex();

    /** The §GLOBAL logic container — at most one, not indexed. */
    @Nullable
    private Region global;

    /** Told about every change to a store. */
    @Nullable
    private static Consumer<RegionStore> changeListener;

    /**
     * Private, so stores come only from get(), either through its factory lambda or through
     * load().
     */
    private RegionStore(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    /** Sets the listener that is told whenever a store changes. */
    public static void setChangeListener(@Nullable Consumer<RegionStore> listener) {
        // The field is static, so one consumer hears changes from every dimension's store; passing
        // null stops the notifications.
        changeListener = listener;
    }

    /** Marks the store dirty and tells the change listener. */
    private void changed() {
        m_77762_();
        if (changeListener != null) changeListener.accept(this);
    }

    // ---- storage ----

    public static RegionStore get(ServerLevel level) {
        // The first lambda rebuilds a store from a saved tag and the second makes an empty one;
        // both are tied to the level's m_46472_ key.
        return level.m_8895_().m_164861_(
                tag -> load(tag, level.m_46472_()),
                () -> new RegionStore(level.m_46472_()),
                NAME);
    }

    public ResourceKey<Level> dimension() { return dimension; }

    // ---- read ----

    @Nullable
    public Region get(String id) {
        // The argument is lowercased before the lookup, as in has() and remove(); a null id throws
        // NullPointerException.
        return regions.get(id.toLowerCase(Locale.ROOT));
    }

    public boolean has(String id) {
        return regions.containsKey(id.toLowerCase(Locale.ROOT));
    }

    /** Every region in the dimension, the §GLOBAL one included, in insertion order. */
    public Collection<Region> all() {
        // This is a read-only view of the live map, not a copy, so it shows later adds and removes
        // and must not be iterated while the store is being changed.
        return Collections.unmodifiableCollection(regions.values());
    }

    public Set<String> ids() {
        return Collections.unmodifiableSet(regions.keySet());
    }

    public int size() {
        return regions.size();
    }

    /** The dimension's §GLOBAL logic container, created on first use. */
    public Region global() {
        // On the first call the global region is appended at the end of the insertion order. This
        // path calls m_77762_ and note() directly rather than changed(), so the static listener is
        // not called and no version is bumped.
        if (global == null) {
            global = Region.global(dimension);
            regions.put(global.id(), global);
            m_77762_();
            note(global, RegionChangedEvent.Change.CREATED, null);
        }
        return global;
    }

    public boolean hasGlobal() {
        return global != null;
    }

    /** True when any region besides the §GLOBAL one exists. */
    public boolean hasBoundedRegions() {
        // The global region is subtracted out: with {global, spawn} the size is 2 > 1, so the
        // result is true; with only {global} it is 1 > 1, so false.
        return regions.size() > (global == null ? 0 : 1);
    }

    // ---- write ----

    /** Register a region. Throws if the id is taken or the dimension differs. Migrates the region's owner flags. */
    public void add(Region region) {
        // Both checks run before anything is changed, so a refused region leaves the map and the
        // index as they were. The duplicate check uses region.id() exactly as given, without
        // lowercasing.
        if (!region.dimension().equals(dimension)) {
            throw new IllegalArgumentException(region.id() + " belongs to " + region.dimension().m_135782_()
                    + ", not " + dimension.m_135782_());
        }
        if (regions.containsKey(region.id())) {
            throw new IllegalArgumentException("a region named '" + region.id() + "' already exists");
        }
        regions.put(region.id(), region);
        // The global region goes into the field instead of the index, which is why at() can always
        // append it last.
        if (region.isGlobal()) {
            global = region;
        } else {
            index.add(region);
        }
        // Migration runs after the region is registered; its result decides only whether the info
        // line is logged.
        if (OwnerFlags.migrate(this, region)) {
            BSPRegionGuard.LOGGER.info("Plot owner flags: kept the build denies of {} for its owners too (D166)", region.id());
        }
        // The bump comes before note(), so the CREATED event carries the new edit version.
        region.bumpVersion();
        note(region, RegionChangedEvent.Change.CREATED, null);
        changed();
    }

    /** Remove a region. Any region that named it as parent loses its parent. */
    public boolean remove(String id) {
        Region removed = regions.remove(id.toLowerCase(Locale.ROOT));
        if (removed == null) return false;
        if (removed == global) {
            global = null;
        } else {
            index.remove(removed);
        }
        // Nothing may name a region that no longer exists.
        for (Region r : regions.values()) {
            if (removed.id().equals(r.parentId())) {
                r.setParentId(null);
                r.bumpVersion();
                note(r, RegionChangedEvent.Change.CHANGED, null);
            }
        }
        note(removed, RegionChangedEvent.Change.REMOVED, null);
        changed();
        return true;
    }

    /**
     * Give a region a new id. Children that named the old id as parent are repointed to the new one.
     *
     * <p>The {@link Region} object itself is NOT mutated: it is re-saved under the new id and re-added.
     * Returns the region as it now stands. Refuses the globe.
     */
    public Region renameId(Region region, String newId) {
        // All later checks use the validated id, not the raw argument.
        String id = Region.validateId(newId);
        // The "__global__" check stops a bounded region from taking that id.
        if (region.isGlobal() || id.equals("__global__")) {
            throw new IllegalArgumentException("the world default keeps its id");
        }
        // This is an identity check: a different object that carries the same id is refused.
        if (regions.get(region.id()) != region) {
            throw new IllegalArgumentException(region.id() + " is not in this store");
        }
        // Renaming a region to its current id returns at once, with no events and no version bump.
        if (id.equals(region.id())) return region;
        if (regions.containsKey(id)) {
            throw new IllegalArgumentException("a region named '" + id + "' already exists");
        }
        // The copy is made by saving the region, overwriting "id" and loading it again. Callers
        // still holding the old object then hold one that is no longer in the store.
        CompoundTag tag = region.save();
        tag.m_128359_("id", id);
        Region moved = Region.load(tag);

        // Removing and re-putting places the renamed region at the end of the insertion order. The
        // old object leaves the index before the copy is added.
        regions.remove(region.id());
        index.remove(region);
        regions.put(id, moved);
        index.add(moved);

        // region.id() is still the old id here, because the old object is never mutated.
        for (Region r : regions.values()) {
            if (region.id().equals(r.parentId())) {
                r.setParentId(id);
                r.bumpVersion();
                note(r, RegionChangedEvent.Change.CHANGED, null);
            }
        }
        // The old id is gone and the new one arrived; the creation carries the old name.
        moved.bumpVersion();
        // Example: renaming "farm" to "north_farm" reports REMOVED for farm, then CREATED for
        // north_farm with "farm" as the renamed-from id.
        note(region, RegionChangedEvent.Change.REMOVED, null);
        note(moved, RegionChangedEvent.Change.CREATED, region.id());
        changed();
        return moved;
    }

    /** Republish a region after the caller mutated its flags/bounds/parent. */
    public void touch(Region region) {
        // Same identity check as renameId, so an edited copy that was never added is refused.
        if (regions.get(region.id()) != region) {
            throw new IllegalArgumentException(region.id() + " is not in this store");
        }
        if (!region.isGlobal()) {
            index.remove(region); // bounds may have moved, so index by the fresh ones
            index.add(region);
        }
        region.bumpVersion();
        note(region, RegionChangedEvent.Change.CHANGED, null);
        changed();
    }

    /**
     * Publish a change to a region's timer — the counterpart of {@link #touch}: it bumps only the timer
     * and reports the change as a timer change, but still saves.
     */
    public void touchTimer(Region region) {
        if (regions.get(region.id()) != region) {
            throw new IllegalArgumentException(region.id() + " is not in this store");
        }
        // Only the timer is bumped and the index is left alone, since the bounds are not touched.
        // The true passed to RegionChanges.note sets this apart from note(), which always passes
        // false.
        region.bumpTimer();
        RegionChanges.note(dimension, region.id(), RegionChangedEvent.Change.CHANGED, region.editVersion(), true, null);
        changed();
    }

    /** Report a change to {@link RegionChanges}. */
    private void note(Region region, RegionChangedEvent.Change change, @Nullable String renamedFrom) {
        // editVersion() is read after the caller's bump, so the event carries the version after
        // the change.
        RegionChanges.note(dimension, region.id(), change, region.editVersion(), false, renamedFrom);
    }

    /** Rebuild the spatial index from the region list. */
    private void reindex() {
        // Used by load(), which puts regions straight into the map and so has to index them
        // afterwards in one pass.
        index.clear();
        for (Region r : regions.values()) {
            if (!r.isGlobal()) index.add(r);
        }
    }

    // ---- lookup ----

    public boolean nothingAt(int x, int z) {
        // Only x and z are given, so the answer covers the whole column. The global region is not
        // indexed, so this can return true even while the global region applies.
        return index.isEmptyAt(x, z);
    }

    /**
     * Everything applying at a point; the §GLOBAL container (if any) comes LAST, making it the floor any
     * other region can override.
     *
     * <p>A region is left out when one of its descendants also covers the point. The rest are ordered
     * by priority DESC, then id ASC.
     */
    public List<Region> at(int x, int y, int z) {
        // Example: if found = [town (priority 0), plot (priority 5, parent town)], town is dropped
        // because its child plot also covers the point, leaving [plot], and the global region is
        // appended after it.
        List<Region> found = index.at(x, y, z);
        // Nothing covers the point and there is no global region.
        if (found.isEmpty() && global == null) return List.of();

        // The extra slot holds the global region.
        List<Region> out = new ArrayList<>(found.size() + 1);
        for (Region r : found) {
            // Skip a region when one of its descendants also covers the point.
            if (!hasDescendantIn(r, found)) out.add(r);
        }
        // Higher priority comes first, and ties are broken by id: priorities 10, 5, 5 with ids c,
        // b, a give c, a, b.
        out.sort((a, b) -> {
            if (b.priority() != a.priority()) return Integer.compare(b.priority(), a.priority());
            return a.id().compareTo(b.id());
        });
        if (global != null) out.add(global);
        return out;
    }

    public List<Region> at(BlockPos pos) {
        return at(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    /**
     * Each candidate is compared with every other one and walks its parent chain, so the cost
     * grows with the square of the number of overlapping regions times their depth.
     */
    private boolean hasDescendantIn(Region ancestor, List<Region> candidates) {
        for (Region c : candidates) {
            if (c != ancestor && isAncestor(ancestor, c)) return true;
        }
        return false;
    }

    /** Whether {@code ancestor} is a strict ancestor of {@code region} (parent, grandparent, ... up to 32 levels). */
    public boolean isAncestor(Region ancestor, Region region) {
        Region r = region;
        // Example: with A parent of B and B parent of C, isAncestor(A, C) steps from C to B, which
        // is not A, then from B to A and returns true. The 32-step cap ends a parent cycle, and a
        // parent id missing from the store ends the walk with false.
        for (int i = 0; i < 32 && r.parentId() != null; i++) {
            r = regions.get(r.parentId());
            if (r == null) return false;
            if (r == ancestor) return true;
        }
        return false;
    }

    /** The region's parent, or null when it has none or the parent is not in this store. */
    @Nullable
    public Region parentOf(Region region) {
        return region.parentId() == null ? null : regions.get(region.parentId());
    }

    /** The indexed regions intersecting a box. */
    public List<Region> intersecting(Cuboid box) {
        // The global region is never returned, because it is not indexed.
        return index.intersecting(box);
    }

    // ---- persistence ----

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Every region, the global one included, is written in insertion order.
        ListTag list = new ListTag();
        for (Region r : regions.values()) list.add(r.save());
        tag.m_128365_("regions", list);
        tag.m_128405_("format", 1);
        return tag;
    }

    private static RegionStore load(CompoundTag tag, ResourceKey<Level> dimension) {
        RegionStore store = new RegionStore(dimension);
        // The cast is inside the try, so an entry of the wrong tag type is caught and logged like
        // any other unreadable region.
        for (Tag t : tag.m_128437_("regions", Tag.TAG_COMPOUND)) {
            try {
                Region r = Region.load((CompoundTag) t);
                if (!r.dimension().equals(dimension)) {
                    // We file it where we found it, not where it claims it belongs.
                    BSPRegionGuard.LOGGER.warn("Region {} is saved in {} but says it belongs to {}; keeping it here",
                            r.id(), dimension.m_135782_(), r.dimension().m_135782_());
                }
                // Regions are put into the map directly, bypassing add(): there is no duplicate
                // check (a later entry with the same id replaces an earlier one), no RegionChanges
                // event and no listener call. If several global regions are saved, the last one
                // read wins.
                store.regions.put(r.id(), r);
                if (r.isGlobal()) store.global = r;
            } catch (RuntimeException e) {
                // One corrupt region must not take the others down with it.
                BSPRegionGuard.LOGGER.error("Could not read a region in {}: {}", dimension.m_135782_(), t, e);
            }
        }
        // Indexing happens once, after every region is in the map.
        store.reindex();
        // Migrate the owner flags of every region; only regions that changed get a new version.
        int changed = 0;
        boolean old = false;
        // old is ORed over all regions, so a single region from before owner flags is enough to
        // trigger the m_77762_ call below.
        for (Region r : store.regions.values()) {
            old |= r.beforeOwnerFlags();
            if (OwnerFlags.migrate(store, r)) { r.bumpVersion(); changed++; }
        }
        if (changed > 0) {
            BSPRegionGuard.LOGGER.info("Plot owner flags: kept the build denies of {} plot(s) in {} for their owners too (D166)",
                    changed, dimension.m_135782_());
        }
        // A save from before owner flags is marked dirty so it is written back in the current form.
        if (old) store.m_77762_();
        return store;
    }
}
