/*
 * Turns regions into API value objects and describes flags as plain strings, so callers never see
 * the internal flag or region types. all() and view() check that they are on the server thread,
 * fetch the dimension's RegionStore and hand each region to of(). of() gathers flags, owner lists,
 * claim, mine, world and trigger data into one RegionView. world(), flags(), info() and kind()
 * describe the level and the registered flags the same way, and every collection returned is a
 * read-only copy or wrapper.
 */
package com.tortavik.bsp_region_guard.region;

import com.mojang.authlib.GameProfile;
import com.tortavik.bsp_region_guard.api.FlagInfo;
import com.tortavik.bsp_region_guard.api.RegionView;
import com.tortavik.bsp_region_guard.api.WorldView;
import com.tortavik.bsp_region_guard.claim.ClaimData;
import com.tortavik.bsp_region_guard.claim.ClaimFlags;
import com.tortavik.bsp_region_guard.claim.OwnerFlags;
import com.tortavik.bsp_region_guard.claim.PlotLook;
import com.tortavik.bsp_region_guard.flag.BooleanFlag;
import com.tortavik.bsp_region_guard.flag.DoubleFlag;
import com.tortavik.bsp_region_guard.flag.Flag;
import com.tortavik.bsp_region_guard.flag.FlagLocation;
import com.tortavik.bsp_region_guard.flag.FlagRegistry;
import com.tortavik.bsp_region_guard.flag.GameModeFlag;
import com.tortavik.bsp_region_guard.flag.IntFlag;
import com.tortavik.bsp_region_guard.flag.LocationFlag;
import com.tortavik.bsp_region_guard.flag.StateFlag;
import com.tortavik.bsp_region_guard.flag.StringFlag;
import com.tortavik.bsp_region_guard.flag.StringSetFlag;
import com.tortavik.bsp_region_guard.mine.MineData;
import com.tortavik.bsp_region_guard.protection.TotemRule;
import com.tortavik.bsp_region_guard.protection.WorldBorders;
import com.tortavik.bsp_region_guard.trigger.Trigger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;

import org.jetbrains.annotations.Nullable;

/**
 * The read side of the API: {@link Region}s rendered to value shapes, and flag formatting that does not
 * leak this jar's classes.
 *
 * <p>Region reads go through {@link RegionStore}'s live maps, which are not thread-safe, so
 * {@link #all(ServerLevel)} and {@link #view(ServerLevel, String)} check that they run on the server thread.
 */
public final class RegionViews {
    private RegionViews() {}

    /** Every region in a dimension, rendered — the globe included. MUST be called on the server thread. */
    public static List<RegionView> all(ServerLevel level) {
        // The check runs before RegionStore.get, so a call from another thread fails before it
        // touches the store.
        serverThread(level);
        RegionStore store = RegionStore.get(level);
        List<RegionView> out = new ArrayList<>(store.size());
        // Regions come back in the store's insertion order, the global region wherever it was
        // inserted.
        for (Region r : store.all()) out.add(of(level, store, r));
        return Collections.unmodifiableList(out);
    }

    /** One region by id, {@code null} if it does not exist. */
    @Nullable
    public static RegionView view(ServerLevel level, String id) {
        serverThread(level);
        // A null id returns null here rather than reaching store.get, which would throw on
        // toLowerCase.
        if (id == null) return null;
        RegionStore store = RegionStore.get(level);
        Region r = store.get(id);
        return r == null ? null : of(level, store, r);
    }

    private static void serverThread(ServerLevel level) {
        // The exception names server.execute so callers know how to move the call onto the server
        // thread.
        if (!level.m_7654_().m_18695_()) {
            throw new IllegalStateException("Region Guard's regions are read on the server thread only:"
                    + " call it inside server.execute(...)");
        }
    }

    /**
     * The id of the mine a region is the shell of, if it is one: the shell's id is the mine's id plus
     * {@code _shell}. A region with that name whose base is not a mine is not a shell.
     */
    @Nullable
    public static String shellOf(RegionStore store, Region r) {
        // The value 6 is the length of "_shell". Requiring a longer id rejects the bare "_shell",
        // which would leave an empty base id.
        if (!r.id().endsWith("_shell") || r.id().length() <= 6) {
            return null;
        }
        // Example: "quarry_shell" looks up "quarry" and returns "quarry" only if that region
        // exists and is of type MINE.
        Region mine = store.get(r.id().substring(0, r.id().length() - 6));
        return mine != null && mine.type() == RegionType.MINE ? mine.id() : null;
    }

    public static RegionView of(ServerLevel level, RegionStore store, Region r) {
        Map<String, String> flags = new LinkedHashMap<>();
        // Flag values are formatted by their own flag, in the order of r.flags().
        for (Map.Entry<Flag<?>, Object> e : r.flags().entrySet()) {
            flags.put(e.getKey().name(), format(e.getKey(), e.getValue()));
        }
        // The owner flag lists, for regions that have them.
        Map<String, Map<String, String>> lists = new LinkedHashMap<>();
        if (OwnerFlags.hasLists(r)) {
            // Map.copyOf gives immutable maps and throws if a key or value is null.
            lists.put("owners", Map.copyOf(OwnerFlags.values(r, "owners")));
            lists.put("members", Map.copyOf(OwnerFlags.values(r, "members")));
            if (r.type() == RegionType.CLAIM) {
                lists.put("memberSet", Map.copyOf(OwnerFlags.values(r, "memberSet")));
            }
        }

        RegionView.Claim claim = null;
        // The claim block uses the same hasLists test as the owner lists above, so the two always
        // appear together.
        if (OwnerFlags.hasLists(r)) {
            // coinTier stays null when the key is absent, rather than becoming an empty string.
            String tier = r.typeData().m_128441_("coinTier")
                    ? r.typeData().m_128461_("coinTier") : null;
            claim = new RegionView.Claim(
                    ClaimData.price(r), ClaimData.costPerBlock(r),
                    ClaimData.minSize(r), ClaimData.maxSize(r),
                    tier,
                    List.copyOf(ClaimFlags.allowedFor(store, r)),
                    PlotLook.of(r).line(),
                    ClaimData.boughtFor(r), ClaimData.boughtCoins(r), ClaimData.boughtAt(r), ClaimData.origin(r));
        }

        RegionView.Mine mine = null;
        if (r.type() == RegionType.MINE) {
            List<RegionView.Fill> fill = new ArrayList<>();
            for (MineData.Entry e : MineData.fill(r)) {
                fill.add(new RegionView.Fill(e.block().toString(), e.weight()));
            }
            ResourceLocation filler = MineData.filler(r);
            // The mine side only checks that a region named id + "_shell" exists; shellOf()
            // applies the reverse check from the shell's side.
            Region shell = store.get(r.id() + "_shell");
            mine = new RegionView.Mine(
                    List.copyOf(fill),
                    filler == null ? null : filler.toString(),
                    MineData.intervalSeconds(r),
                    MineData.nextResetAt(r),
                    location(MineData.spawn(r)),
                    shell == null ? null : shell.id(),
                    MineData.backWarp(r));
        }

        RegionView.World world = null;
        if (r.isGlobal()) {
            String pvp = r.typeData().m_128461_("plotsInPvp");
            // An empty plotsInPvp value is reported as "default".
            world = new RegionView.World(WorldBorders.of(store), pvp.isEmpty() ? "default" : pvp);
        }

        List<RegionView.TriggerView> triggers = new ArrayList<>();
        for (Trigger t : Trigger.of(r.typeData())) {
            triggers.add(new RegionView.TriggerView(
                    t.cause().name().toLowerCase(Locale.ROOT),
                    t.server(), t.world(), t.x(), t.y(), t.z(),
                    t.intervalSeconds(), t.message(), t.describe()));
        }

        return new RegionView(
                r.id(), r.name(), r.type().key(),
                r.dimension().m_135782_().toString(),
                !r.isGlobal() && r.hasCorners() ? r.bounds() : null,
                r.hasCorners(),
                r.priority(), r.parentId(),
                people(level, r.owners()), people(level, r.members()),
                Collections.unmodifiableMap(flags),
                Collections.unmodifiableMap(lists),
                shellOf(store, r),
                ClaimData.plotLimit(r),
                claim, mine, world,
                List.copyOf(triggers),
                r.editVersion(), r.updatedAt());
    }

    /**
     * Player ids with their names: online players by their profile, offline ones through the profile
     * cache; a name that cannot be found becomes an empty string.
     */
    private static List<RegionView.Person> people(ServerLevel level, Set<UUID> ids) {
        List<RegionView.Person> out = new ArrayList<>(ids.size());
        // The cache is read once per call; when it is null, offline players get an empty name.
        GameProfileCache cache = level.m_7654_().m_129927_();
        for (UUID u : ids) {
            ServerPlayer online = level.m_7654_().m_6846_().m_11259_(u);
            String name = online != null ? online.m_36316_().getName()
                    : (cache == null ? "" : cache.m_11002_(u).map(GameProfile::getName).orElse(""));
            out.add(new RegionView.Person(u, name));
        }
        return List.copyOf(out);
    }

    @Nullable
    private static RegionView.Location location(@Nullable FlagLocation l) {
        // A null location stays null, so a mine without a spawn reports none.
        return l == null ? null
                : new RegionView.Location(l.dimension().m_135782_().toString(), l.x(), l.y(), l.z(),
                    l.yaw(), l.pitch());
    }

    private static <T> String format(Flag<T> flag, Object value) {
        // The cast is unchecked: it relies on each value having been stored for its own flag.
        return flag.format((T) value);
    }

    public static WorldView world(ServerLevel level) {
        TotemRule.PlotRule rule = TotemRule.plotRule(level);
        return new WorldView(
                level.m_46472_().m_135782_().toString(),
                level.m_141937_(), level.m_151558_() - 1,
                TotemRule.isPvpWorld(level),
                rule.allowed, rule.name().toLowerCase(Locale.ROOT),
                WorldBorders.of(level));
    }

    public static List<FlagInfo> flags() {
        List<FlagInfo> out = new ArrayList<>();
        // Flags are listed in FlagRegistry.all() order, one FlagInfo per flag.
        for (Flag<?> f : FlagRegistry.all()) {
            out.add(info(f));
        }
        return Collections.unmodifiableList(out);
    }

    public static FlagInfo info(Flag<?> f) {
        // A state flag that members bypass and that has no default reports "build".
        String def;
        // Any other flag with no default reports an empty string.
        if (f instanceof StateFlag sf && sf.memberBypass() && sf.defaultValue() == null) {
            def = "build";
        } else {
            def = f.defaultValue() == null ? "" : format(f, f.defaultValue());
        }
        return new FlagInfo(f.name(), kind(f), def, f.category(), f.hint(), OwnerFlags.isPlayerFlag(f));
    }

    /** The kind name a flag exposes, or {@code "other"}. */
    public static String kind(Flag<?> f) {
        // The checks run in order and the first match wins, so a class that extends more than one
        // of these flag types reports the earliest one listed, for example "string-set" before
        // "string".
        if (f instanceof StateFlag) return "state";
        if (f instanceof BooleanFlag) return "boolean";
        if (f instanceof StringSetFlag) return "string-set";
        if (f instanceof StringFlag) return "string";
        if (f instanceof IntFlag) return "int";
        if (f instanceof DoubleFlag) return "double";
        if (f instanceof LocationFlag) return "location";
        if (f instanceof GameModeFlag) return "game-mode";
        return "other";
    }
}
