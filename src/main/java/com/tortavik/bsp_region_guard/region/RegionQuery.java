/*
 * Resolves region flags at a block position in a dimension. Each query fetches the applicable
 * regions from RegionStore, which must list them highest priority first, since several loops stop
 * at the first lower priority. allows runs resolve, which chooses between the owner and member
 * values from OwnerFlags and the visitor path. The visitor path walks the flag's fallback chain
 * through explicit, which reads each region and its parents through effective, then falls back to
 * membership or the default. Extra vetoes and the registered exemptions apply last; the exemption
 * list and bypass switches are shared static state.
 */
package com.tortavik.bsp_region_guard.region;

import com.tortavik.bsp_region_guard.api.Exemption;
import com.tortavik.bsp_region_guard.claim.OwnerFlags;
import com.tortavik.bsp_region_guard.compat.BspCore;
import com.tortavik.bsp_region_guard.flag.Flag;
import com.tortavik.bsp_region_guard.flag.Flags;
import com.tortavik.bsp_region_guard.flag.State;
import com.tortavik.bsp_region_guard.flag.StateFlag;
import com.tortavik.bsp_region_guard.protection.BannedBlocks;
import com.tortavik.bsp_region_guard.protection.WorldBorders;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Answers "is this allowed?" for a position in a dimension.
 *
 * <p>Two questions are kept apart:
 * <ul>
 *   <li>What the regions <em>say</em> about a flag ({@link #explicit});</li>
 *   <li>What is allowed to <em>happen</em> ({@link #allows}), which only a
 *       {@link StateFlag} can answer.
 * </ul>
 */
public final class RegionQuery {
    private RegionQuery() {}

    public static List<Region> at(ServerLevel level, BlockPos pos) {
        return RegionStore.get(level).at(pos);
    }

    /** Whether no region covers this column. */
    public static boolean nothingAt(ServerLevel level, int x, int z) {
        return RegionStore.get(level).nothingAt(x, z);
    }

    /**
     * The flag value declared by the applicable regions, before any default
     * is applied.
     *
     * <p>Applicable regions arrive priority-ordered; only the highest
     * priority that sets the flag counts. For a state flag a DENY among
     * them wins; any other flag takes the first value found.
     */
    public static <T> Optional<T> explicit(ServerLevel level, BlockPos pos, Flag<T> flag) {
        RegionStore store = RegionStore.get(level);
        return explicit(store, store.at(pos), flag);
    }

    /** {@link #explicit} over regions already fetched for this position. */
    static <T> Optional<T> explicit(RegionStore store, List<Region> applicable, Flag<T> flag) {
        // found and priority stay null until some region sets the flag; priority then fixes the only
        // priority still considered. Example for a state flag with priorities 10, 10 and 5: ALLOW
        // at the first 10 and DENY at the second give DENY, and the 5 is never read.
        T found = null;
        Integer priority = null;
        for (Region region : applicable) {
            // Relies on applicable being sorted by descending priority; a higher region without a
            // value is skipped, so a lower one can still decide.
            if (priority != null && region.priority() != priority) break;
            // read through the parent chain
            T value = effective(store, region, flag);
            if (value == null) continue;
            if (priority == null) {
                priority = region.priority();
                found = value;
            } else if (value == State.DENY) {
                found = value; // a DENY at the same priority wins
            }
            // only a state flag weighs further regions at this priority
            if (!(flag instanceof StateFlag)) return Optional.of(found);
        }
        return Optional.ofNullable(found);
    }

    /**
     * A flag value set on this region itself, or on one of its parents.
     *
     * <p>Walks at most 32 levels up, so a parent cycle cannot hang.
     */
    public static <T> @Nullable T effective(RegionStore store, Region region, Flag<T> flag) {
        Region current = region;
        // A parent cycle that never sets the flag ends after 32 lookups and returns null.
        for (int up = 0; up < 32 && current != null; up++) {
            T value = current.flag(flag);
            if (value != null) return value;
            current = store.parentOf(current);
        }
        return null;
    }

    /** The declared value at a position, or the flag's default. */
    public static <T> @Nullable T value(ServerLevel level, BlockPos pos, Flag<T> flag) {
        // The default may itself be null, and then null is returned.
        return explicit(level, pos, flag).orElse(flag.defaultValue());
    }

    // --- access --------------------------------------------------------------

    private static final List<Exemption> EXEMPTIONS = new CopyOnWriteArrayList<>();

    /** Registers a rule that can let a player through a denying region. */
    public static void addExemption(Exemption exemption) {
        // The copy-on-write list lets isExempt iterate while exemptions are being added.
        EXEMPTIONS.add(exemption);
    }

    /** Whether a player is exempt from this region's denial for this flag. */
    public static boolean isExempt(
        ServerLevel level, BlockPos pos, StateFlag flag, @Nullable Player player
    ) {
        // Without a player, no exemption is consulted.
        if (player == null) return false;
        for (Exemption exemption : EXEMPTIONS) {
            if (exemption.exempts(level, pos, flag, player)) return true;
        }
        return false;
    }

    /** Flags that a bsp_core zone can block, with the zone's rule key. */
    private static final Map<StateFlag, String> BSP_CORE_ZONE_RULES = Map.of(
        Flags.TOTEM_PLACE, "totem_place",
        Flags.TOTEM_DROP, "totem_drop",
        Flags.TELEPORT_IN, "teleport_in",
        Flags.TELEPORT_OUT, "teleport_out",
        Flags.SET_HOME, "set_home");

    /**
     * Whether this flag is allowed for this player at this position.
     *
     * <p>An {@link Exemption} can still let the player through when the
     * regions, a bsp_core zone, the world border or banned items deny.
     */
    public static boolean allows(
        ServerLevel level, BlockPos pos, StateFlag flag, @Nullable Player player
    ) {
        RegionStore store = RegionStore.get(level);
        List<Region> applicable = store.at(pos);
        // Allows outright only if the region verdict is ALLOW, no bsp_core zone blocks, the world
        // border does not keep the player out for TELEPORT_IN or SET_HOME, and a ServerPlayer
        // arriving by TELEPORT_IN carries no banned item.
        if (resolve(store, applicable, flag, player) == State.ALLOW
            && !blockedByBspCoreZone(level, pos, flag)
            && !((flag == Flags.TELEPORT_IN || flag == Flags.SET_HOME) && WorldBorders.keepsOut(level, pos, player))
            && !(flag == Flags.TELEPORT_IN
                && player instanceof ServerPlayer carrier
                && BannedBlocks.carriesBanned(level, pos, carrier))) return true;
        // Any failed check falls through to the exemptions, so one matching exemption overrides
        // every check above.
        return isExempt(level, pos, flag, player);
    }

    /** Whether a bsp_core zone blocks this flag at the position. */
    public static boolean blockedByBspCoreZone(ServerLevel level, BlockPos pos, StateFlag flag) {
        // A flag absent from BSP_CORE_ZONE_RULES is never blocked by a zone.
        String rule = BSP_CORE_ZONE_RULES.get(flag);
        return rule != null && BspCore.zoneBlocks(level, pos, rule);
    }

    /** {@link #allows} without a player context. */
    public static boolean allows(ServerLevel level, BlockPos pos, StateFlag flag) {
        return allows(level, pos, flag, null);
    }

    /** The regions' verdict, with a claim's owner and member flags applied. */
    static State resolve(
        RegionStore store, List<Region> applicable, StateFlag flag,
        @Nullable Player player
    ) {
        // A null home sends the player down the visitor path.
        OwnerFlags.Home home = OwnerFlags.home(applicable, flag, player);
        if (home == null) return visitors(store, applicable, flag, player);
        // a DENY on another region at the home's priority still applies
        if (deniedAlongside(store, applicable, home.region(), flag)) return State.DENY;
        // Null when the home region sets no owners' value for this flag.
        State owners = OwnerFlags.ownersValue(store, home.region(), flag);
        if (home.owner()) {
            // owners: their own value, or what visitors get when they set none
            return owners != null ? owners : visitors(store, applicable, flag, player);
        }
        // members: an owners' DENY binds; otherwise the members' value
        // applies unless the fallback already denies
        if (owners == State.DENY) return State.DENY;
        State asOwners = owners != null ? owners : visitors(store, applicable, flag, player);
        State members = OwnerFlags.membersValue(store, home.region(), flag);
        // Example: with owners unset, visitors ALLOW and members DENY, the result is DENY. With
        // owners unset, visitors DENY and members ALLOW, the result is also DENY, because the
        // members' value never lifts a denying fallback.
        return members != null && asOwners != State.DENY ? members : asOwners;
    }

    /**
     * Whether a DENY on any <b>other</b> non-global region at the home's
     * priority governs the flag.
     */
    private static boolean deniedAlongside(
        RegionStore store, List<Region> applicable, Region home, StateFlag flag
    ) {
        // Only regions at the home's exact priority are checked; higher ones are passed over, and
        // the first lower priority ends the scan.
        for (Region region : applicable) {
            if (region.priority() == home.priority()) {
                if (region == home || region.isGlobal()) continue;
                // A region that sets ALLOW on the flag itself is not denied by a DENY further
                // along its fallback chain.
                for (StateFlag f = flag; f != null; f = f.fallback()) {
                    State value = effective(store, region, f);
                    if (value != null) {
                        if (value == State.DENY) return true;
                        break; // the first flag in the fallback chain with a value decides
                    }
                }
                continue;
            }
            if (region.priority() < home.priority()) break;
        }
        return false;
    }

    /**
     * The verdict for anyone without a home region: the first declared
     * value along the flag's fallback chain, then membership or the
     * flag's default.
     */
    private static State visitors(
        RegionStore store, List<Region> applicable, StateFlag flag,
        @Nullable Player player
    ) {
        // at most 8 steps along the fallback chain
        int up = 0;
        // The flag's own declared value wins over any fallback; if the flag is unset but its
        // fallback is DENY somewhere applicable, visitors get DENY.
        for (StateFlag f = flag; up < 8 && f != null; f = f.fallback(), up++) {
            Optional<State> value = explicit(store, applicable, f);
            if (value.isPresent()) return value.get();
        }
        // Reached only when nothing along the chain is declared: memberBypass flags ask
        // membership, others use the default, and a null default allows.
        if (flag.memberBypass()) return membership(applicable, player);
        State def = flag.defaultValue();
        return def == null ? State.ALLOW : def;
    }

    /**
     * ALLOW when no non-passthrough region applies, or the player is a
     * member of one at the top priority, or bypasses; DENY otherwise.
     */
    static State membership(List<Region> applicable, @Nullable Player player) {
        Integer top = null;
        boolean member = false;
        for (Region region : applicable) {
            // Global and passthrough regions never count, so a position covered only by them
            // allows.
            if (region.isGlobal() || region.flag(Flags.PASSTHROUGH) == State.ALLOW) continue;
            if (top == null) top = region.priority();
            else if (region.priority() != top) break;
            if (player != null && region.isMember(player.m_20148_())) member = true;
        }
        if (top == null) return State.ALLOW;
        if (!member && (player == null || !bypasses(player))) return State.DENY;
        return State.ALLOW;
    }

    /** Admins who switched their bypass off. */
    private static final Set<UUID> BYPASS_OFF = new HashSet<>();

    public static boolean bypasses(Player player) {
        // Admins bypass by default; setBypass with false records them in BYPASS_OFF.
        return player instanceof ServerPlayer sp
            && BspCore.isAdmin(sp)
            && !BYPASS_OFF.contains(sp.m_20148_());
    }

    /** Sets one player's bypass switch. */
    public static void setBypass(UUID player, boolean on) {
        // Off is the only recorded state; turning bypass back on just forgets the player.
        if (on) BYPASS_OFF.remove(player);
        else BYPASS_OFF.add(player);
    }

    /** The player's bypass switch. */
    public static boolean bypassSetting(UUID player) {
        // True for any UUID never switched off, admin or not; bypasses still requires admin.
        return !BYPASS_OFF.contains(player);
    }

    /** The message a denied player sees, or the generic fallback. */
    public static String denyMessage(ServerLevel level, BlockPos pos) {
        // Goes through value, so the highest-priority DENY_MESSAGE is used, then the flag's
        // default, then this literal text.
        String message = value(level, pos, Flags.DENY_MESSAGE);
        return message == null ? "You can't do that here." : message;
    }
}
