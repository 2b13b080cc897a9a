/*
 * Holds one protected area's state: a validated id, its dimension, optional box bounds, priority,
 * parent link, owners and members, typed flag values and free-form type data, plus the counters
 * that track edits. The class also converts all of this to and from an NBT compound. A null box
 * makes the region global, and that choice is fixed at construction: setBounds refuses global
 * regions, and setPriority refuses to move one off the lowest priority. Flag values are only
 * handled through Flag objects. Keys that no registered flag can load are parked in unknownFlags
 * and merged back by save. The package-private bump methods advance the counters that load
 * restores.
 */
package com.tortavik.bsp_region_guard.region;

import com.tortavik.bsp_region_guard.api.Cuboid;
import com.tortavik.bsp_region_guard.flag.Flag;
import com.tortavik.bsp_region_guard.flag.FlagRegistry;
import com.tortavik.bsp_region_guard.flag.Flags;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * A named, dimension-scoped, cuboid-bounded area with a priority, typed
 * membership, per-region typed flag values, and free-form per-type data.
 *
 * <p>Flag values saved under names that no registered flag owns are kept
 * as they are and written back on save.
 */
public final class Region {
    /** The reserved id of a dimension's implicit global region. */
    public static final String GLOBAL_ID = "__global__";

    /**
     * The longest id validateId accepts, and the length idFor truncates to, so a derived id never
     * fails on length alone.
     */
    public static final int MAX_ID_LENGTH = 32;

    /** The sentinel corner pair marking a region that has no corners. */
    public static final Cuboid NO_CORNERS =
        new Cuboid(0, -30_000, 0, 0, -30_000, 0);

    /** Save key marking a region written in the owner-flags format. */
    public static final String OWNER_FLAGS_FORMAT = "ownerFlagsFormat";

    /**
     * Lowercased by validateId in the constructor; name keeps the caller's original casing.
     */
    private final String id;
    private final ResourceKey<Level> dimension;
    private String name;
    /**
     * Null marks the global region, which contains every position.
     */
    private @Nullable Cuboid bounds;
    private int priority;
    private @Nullable String parentId;
    private RegionType type;

    /**
     * Insertion-ordered, so save writes UUIDs in the order they were added; addOwner and addMember
     * keep this set and members disjoint.
     */
    private final Set<UUID> owners = new LinkedHashSet<>();
    private final Set<UUID> members = new LinkedHashSet<>();

    /** Typed flag values; an absent flag means "not set on this region". */
    private final Map<Flag<?>, Object> flags = new LinkedHashMap<>();
    /** Values saved under keys no registered flag owns; preserved verbatim. */
    private final CompoundTag unknownFlags = new CompoundTag();
    /** Free-form config for this region's {@link #type()}. */
    private CompoundTag typeData = new CompoundTag();

    /**
     * Wall-clock milliseconds of the last bump, or of construction.
     */
    private long updatedAt;
    /**
     * Counts every bump, timer-only ones included; editVersion counts only bumpVersion calls, so
     * the two diverge once bumpTimer runs.
     */
    private int version;
    private int editVersion;
    /**
     * Whether this region was loaded from a save that predates the
     * owner-flags format and has not been checked since.
     */
    private boolean beforeOwnerFlags;

    /**
     * Validates first, so an illegal id throws before any field is set. The display name starts as
     * the id exactly as passed, so new Region("Spawn", ...) has id spawn and name Spawn.
     */
    public Region(String id, ResourceKey<Level> dimension, @Nullable Cuboid bounds, RegionType type) {
        this.id = validateId(id);
        this.dimension = dimension;
        this.bounds = bounds;
        this.type = type;
        this.name = id;
        this.updatedAt = System.currentTimeMillis();
    }

    /** A dimension's implicit global region: everywhere, lowest priority. */
    public static Region global(ResourceKey<Level> dimension) {
        // Null bounds make isGlobal true; priority is assigned directly because setPriority
        // refuses global regions.
        Region region = new Region(GLOBAL_ID, dimension, null, RegionType.GLOBAL);
        region.priority = Integer.MIN_VALUE;
        region.name = "World default";
        return region;
    }

    /** The canonical id a name maps to; empty when nothing usable remains. */
    public static String idFor(String name) {
        // Trims, lowercases, turns whitespace runs into underscores, then drops every character
        // outside a-z, 0-9, '_' and '-'. For example, "  My Farm #2 " becomes "my_farm_#2" and
        // then "my_farm_2".
        String id = name.trim().toLowerCase(Locale.ROOT)
            .replaceAll("\\s+", "_")
            .replaceAll("[^a-z0-9_-]", "");
        // Cut to MAX_ID_LENGTH so the result passes validateId's length check; a 40-character
        // result keeps its first 32.
        return id.length() > MAX_ID_LENGTH ? id.substring(0, MAX_ID_LENGTH) : id;
    }

    /** Validates a user-provided region id; ids are limited to 32 characters. */
    public static String validateId(String id) {
        // The reserved global id is returned as it is, ahead of the character rules.
        if (id.equals(GLOBAL_ID)) return id;
        // Mixed case passes this check and is folded by the lowercase on return, so "Spawn-1"
        // yields "spawn-1"; spaces or other symbols throw.
        if (id.isEmpty() || id.length() > MAX_ID_LENGTH || !id.matches("[A-Za-z0-9_-]+")) {
            throw new IllegalArgumentException(
                "region ids are 1 to " + MAX_ID_LENGTH + " letters, digits, '_' or '-'");
        }
        return id.toLowerCase(Locale.ROOT);
    }

    public String id() {
        return id;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public String name() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isGlobal() {
        // Depends only on bounds being null, not on type, so a loaded region without bounds is
        // global whatever type was saved.
        return bounds == null;
    }

    /**
     * Whether the region has corners; only bounds equal to
     * {@link #NO_CORNERS} count as cornerless.
     */
    public boolean hasCorners() {
        // A global region reports true; only a non-null box equal to NO_CORNERS reports false.
        return bounds == null || !bounds.equals(NO_CORNERS);
    }

    /** Whether {@code box} is the cornerless sentinel itself. */
    public static boolean noCorners(@Nullable Cuboid box) {
        return NO_CORNERS.equals(box);
    }

    /** @return the blocks this region covers, or {@code null} when global */
    public @Nullable Cuboid bounds() {
        return bounds;
    }

    public void setBounds(Cuboid bounds) {
        // Keeps a global region global; it never gains a box this way.
        if (isGlobal()) throw new IllegalStateException("the global region has no bounds");
        this.bounds = bounds;
    }

    public boolean contains(BlockPos pos) {
        return contains(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    public boolean contains(int x, int y, int z) {
        // A global region contains every position; a cornerless region contains none, even where
        // the sentinel box would cover the point.
        return bounds == null || (hasCorners() && bounds.contains(x, y, z));
    }

    public int priority() {
        return priority;
    }

    public void setPriority(int priority) {
        // The global priority is pinned to Integer.MIN_VALUE by global() and by load.
        if (isGlobal()) throw new IllegalStateException("the global region always has the lowest priority");
        this.priority = priority;
    }

    public @Nullable String parentId() {
        return parentId;
    }

    public void setParentId(@Nullable String parentId) {
        this.parentId = parentId;
    }

    public RegionType type() {
        return type;
    }

    public void setType(RegionType type) {
        this.type = type;
    }

    // --- membership ----------------------------------------------------------

    public Set<UUID> owners() {
        return Collections.unmodifiableSet(owners);
    }

    public Set<UUID> members() {
        return Collections.unmodifiableSet(members);
    }

    public Set<String> ranks() {
        // Reads only this region's own ALLOWED_RANKS value, not a parent's, and returns a
        // lowercased copy so rank comparisons ignore case.
        Set<String> ranks = flag(Flags.ALLOWED_RANKS);
        if (ranks == null) return Set.of();
        Set<String> lower = new LinkedHashSet<>();
        ranks.forEach(rank -> lower.add(rank.toLowerCase(Locale.ROOT)));
        return Collections.unmodifiableSet(lower);
    }

    /** Adds an owner; a player is never both owner and member. */
    public boolean addOwner(UUID uuid) {
        // The UUID is removed from members first to keep the sets disjoint; this happens even when
        // it was already an owner, in which case the return is false.
        members.remove(uuid);
        return owners.add(uuid);
    }

    public boolean removeOwner(UUID uuid) {
        // A former owner is not turned into a member.
        return owners.remove(uuid);
    }

    /** Adds a member; owners are already members and are not added again. */
    public boolean addMember(UUID uuid) {
        // Returns false and changes nothing for an owner or for a UUID that is already a member.
        return !owners.contains(uuid) && members.add(uuid);
    }

    public boolean removeMember(UUID uuid) {
        return members.remove(uuid);
    }

    /** Adds a rank to this region's allowed-ranks flag. */
    public boolean addRank(String rank) {
        // Works on a copy and writes the whole set back, so the flag is set even when the rank was
        // already present.
        Set<String> ranks = new LinkedHashSet<>(ranks());
        boolean added = ranks.add(rank.toLowerCase(Locale.ROOT));
        setFlag(Flags.ALLOWED_RANKS, ranks);
        return added;
    }

    /** Removes a rank from this region's allowed-ranks flag. */
    public boolean removeRank(String rank) {
        Set<String> ranks = new LinkedHashSet<>(ranks());
        boolean removed = ranks.remove(rank.toLowerCase(Locale.ROOT));
        // Clears the flag instead of storing an empty set, so removing the last rank leaves
        // ALLOWED_RANKS unset on this region.
        setFlag(Flags.ALLOWED_RANKS, ranks.isEmpty() ? null : ranks);
        return removed;
    }

    public boolean isOwner(UUID uuid) {
        return owners.contains(uuid);
    }

    public boolean isMember(UUID uuid) {
        // Owners count as members even though they never sit in the members set.
        return owners.contains(uuid) || members.contains(uuid);
    }

    public boolean hasRank(String rank) {
        return ranks().contains(rank.toLowerCase(Locale.ROOT));
    }

    // --- flags ---------------------------------------------------------------

    /**
     * The value set on this region itself, without consulting any parent.
     *
     * @return the stored value, or {@code null} when this flag is not set here
     */
    @SuppressWarnings("unchecked")
    public <T> @Nullable T flag(Flag<T> flag) {
        Object value = flags.get(flag);
        // An absent entry and a null value mean the same thing; a present value is typed through
        // the flag's own cast.
        return value == null ? null : flag.cast(value);
    }

    /** Sets (or, with {@code null}, clears) this region's own value for a flag. */
    public <T> void setFlag(Flag<T> flag, @Nullable T value) {
        // Null removes the entry, so the map never holds null values and flag() reads absence as
        // unset.
        if (value == null) {
            flags.remove(flag);
        } else {
            flags.put(flag, value);
        }
    }

    public Map<Flag<?>, Object> flags() {
        // A read-only view that still reflects later setFlag calls.
        return Collections.unmodifiableMap(flags);
    }

    public CompoundTag typeData() {
        // The field itself is returned, so callers edit type data in place.
        return typeData;
    }

    // --- bookkeeping ---------------------------------------------------------

    public long updatedAt() {
        return updatedAt;
    }

    public int version() {
        return version;
    }

    /**
     * The version of this region's last real edit, as opposed to a timer
     * bump; persisted with the region.
     */
    public int editVersion() {
        return editVersion;
    }

    /**
     * Whether this region was loaded from a save that predates the
     * owner-flags format; set at load, never persisted.
     */
    public boolean beforeOwnerFlags() {
        return beforeOwnerFlags;
    }

    /** Marks the owner flags as checked. */
    public void ownerFlagsChecked() {
        this.beforeOwnerFlags = false;
    }

    /**
     * A real edit: advances both counters and the timestamp. It is package-private, so only code
     * in this package bumps it.
     */
    void bumpVersion() {
        version++;
        editVersion++;
        updatedAt = System.currentTimeMillis();
    }

    /** Raises the edit version to at least {@code seen}. */
    public void keepEditVersionAtLeast(int seen) {
        // Never lowers the counter, so passing an older value has no effect.
        if (editVersion < seen) editVersion = seen;
    }

    /**
     * Advances version and the timestamp but leaves editVersion alone, which is how a timer bump
     * is told apart from an edit.
     */
    void bumpTimer() {
        version++;
        updatedAt = System.currentTimeMillis();
    }

    // --- persistence ---------------------------------------------------------

    public CompoundTag save() {
        // Optional parts are left out when absent: bounds for a global region, parent when null,
        // and typeData when empty. load applies a matching fallback for each.
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("id", id);
        tag.m_128359_("dim", dimension.m_135782_().toString());
        tag.m_128359_("name", name);
        if (bounds != null) tag.m_128365_("bounds", bounds.save());
        tag.m_128405_("priority", priority);
        if (parentId != null) tag.m_128359_("parent", parentId);
        tag.m_128359_("type", type.key());
        tag.m_128365_("owners", uuids(owners));
        tag.m_128365_("members", uuids(members));
        // Unknown values go in first and known flags are written over them, so a name present in
        // both saves the typed value.
        CompoundTag flagTag = unknownFlags.m_6426_();
        for (Map.Entry<Flag<?>, Object> entry : flags.entrySet()) {
            flagTag.m_128365_(entry.getKey().name(), saveFlag(entry.getKey(), entry.getValue()));
        }
        tag.m_128365_("flags", flagTag);
        if (!typeData.m_128456_()) tag.m_128365_("typeData", typeData.m_6426_());
        tag.m_128356_("updatedAt", updatedAt);
        tag.m_128405_("version", version);
        tag.m_128405_("editVersion", editVersion);
        // Always written, so reloading this save leaves beforeOwnerFlags false.
        tag.m_128405_(OWNER_FLAGS_FORMAT, 1);
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T> Tag saveFlag(Flag<T> flag, Object value) {
        // The unchecked cast holds because the map only receives values through setFlag or through
        // the matching flag's load.
        return flag.save((T) value);
    }

    /** Reconstructs a region; unknown flag names are preserved but unbound. */
    public static Region load(CompoundTag tag) {
        ResourceKey<Level> dim = ResourceKey.m_135785_(
            Registries.f_256858_,
            ResourceLocation.parse(tag.m_128461_("dim")));
        // A missing bounds entry yields a global region.
        Cuboid bounds = tag.m_128441_("bounds") ? Cuboid.load(tag.m_128469_("bounds")) : null;
        // An unrecognised type key falls back to PROTECTED instead of failing.
        RegionType type = RegionType.byKey(tag.m_128461_("type"));
        // The constructor validates the stored id, so a malformed id aborts the load with
        // IllegalArgumentException.
        Region region = new Region(tag.m_128461_("id"), dim, bounds, type == null ? RegionType.PROTECTED : type);
        // Without a saved name, the id becomes the name.
        region.name = tag.m_128441_("name") ? tag.m_128461_("name") : region.id;
        // A global region always loads at Integer.MIN_VALUE, ignoring any stored priority.
        region.priority = region.isGlobal() ? Integer.MIN_VALUE : tag.m_128451_("priority");
        region.parentId = tag.m_128441_("parent") ? tag.m_128461_("parent") : null;
        // 11 = int-array tags, the form UUIDs are stored in
        readUuids(tag.m_128437_("owners", Tag.TAG_INT_ARRAY), region.owners);
        readUuids(tag.m_128437_("members", Tag.TAG_INT_ARRAY), region.members);
        CompoundTag flagTag = tag.m_128469_("flags");
        for (String key : flagTag.m_128431_()) {
            Flag<?> flag = FlagRegistry.get(key);
            // A value the registered flag cannot load is treated like an unregistered name and
            // kept in unknownFlags, so it survives the next save.
            Object value = flag == null ? null : flag.load(flagTag.m_128423_(key));
            if (value != null) {
                region.flags.put(flag, value);
            } else {
                region.unknownFlags.m_128365_(key, flagTag.m_128423_(key).m_6426_());
            }
        }
        // a separate rank list (8 = string tags) is folded into the allowed-ranks flag
        for (Tag t : tag.m_128437_("ranks", Tag.TAG_STRING)) {
            // addRank lowercases each entry and merges it with any ALLOWED_RANKS value read above.
            region.addRank(t.m_7916_());
        }
        if (tag.m_128441_("typeData")) region.typeData = tag.m_128469_("typeData").m_6426_();
        region.updatedAt = tag.m_128454_("updatedAt");
        region.version = tag.m_128451_("version");
        // saves without an edit counter fall back to the version
        region.editVersion = tag.m_128441_("editVersion") ? tag.m_128451_("editVersion") : region.version;
        // only a save from before the owner-flags format is stale
        region.beforeOwnerFlags = !tag.m_128441_(OWNER_FLAGS_FORMAT);
        return region;
    }

    /**
     * Written in set order; readUuids adds them back into the empty insertion-ordered sets, so the
     * order round-trips.
     */
    private static ListTag uuids(Set<UUID> set) {
        ListTag list = new ListTag();
        set.forEach(uuid -> list.add(NbtUtils.m_129226_(uuid)));
        return list;
    }

    private static void readUuids(ListTag list, Set<UUID> into) {
        for (Tag tag : list) {
            into.add(NbtUtils.m_129233_(tag));
        }
    }

    @Override
    public String toString() {
        return "Region[" + id + " in " + dimension.m_135782_()
            + (bounds == null ? ", global" : ", " + bounds) + ", priority " + priority + "]";
    }
}
