/*
 * Stores per-flag ALLOW/DENY values for player flags in the ownerFlags compound of a region's type
 * data. There is one sub-compound each for the owners list, the inherited members list and a
 * members override. Reads resolve through the region's ancestors and each flag's fallback chain.
 * ownersValue limits what an owner may grant to members, membersValue gives what members get, and
 * home picks which zone's lists apply to a player. migrate converts regions saved before these
 * lists existed, once per region, into explicit owners-list denials.
 */
package com.tortavik.bsp_region_guard.claim;

import com.tortavik.bsp_region_guard.flag.Flag;
import com.tortavik.bsp_region_guard.flag.FlagRegistry;
import com.tortavik.bsp_region_guard.flag.Flags;
import com.tortavik.bsp_region_guard.flag.State;
import com.tortavik.bsp_region_guard.flag.StateFlag;
import com.tortavik.bsp_region_guard.region.Region;
import com.tortavik.bsp_region_guard.region.RegionStore;
import com.tortavik.bsp_region_guard.region.RegionType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Owner flag lists: per-flag allow/deny values stored under reserved NBT
 * keys on plots, claims and offices. Only player flags
 * ({@link StateFlag#memberBypass()} flags plus a few extras) take part.
 */
public final class OwnerFlags {

  public static final String KEY = "ownerFlags";

  public static final String VISITORS = "visitors";
  public static final String OWNERS = "owners";
  public static final String MEMBERS = "members";

  /**
   * The MEMBERS list's storage sub-key.
   */
  public static final String MEMBER_START = "memberStart";

  /**
   * Storage sub-key of the members override, read first by
   * {@link #membersValue} and dropped by {@link #resetMembers}.
   */
  public static final String MEMBER_SET = "memberSet";
  /** Storage sub-key for a list name. */
  private static String storeKey(String list) {
    // MEMBERS is stored under memberStart. Any other name, visitors included, throws, so callers
    // may pass only owners, members or MEMBER_SET.
    return switch (list) {
      case OWNERS -> OWNERS;
      case MEMBERS -> MEMBER_START;
      case MEMBER_SET -> MEMBER_SET;
      default -> throw new IllegalArgumentException("Lists: owners, members.");
    };
  }

  /**
   * Flags that count as player flags besides the member-bypass ones.
   */
  private static final Set<StateFlag> EXTRA =
      Set.of(Flags.ITEM_DROP, Flags.ITEM_PICKUP, Flags.ENDERPEARL, Flags.CHORUS_FRUIT_TELEPORT);

  private OwnerFlags() {
  }

  /**
   * Member-bypass flags and the extra flags above.
   */
  public static boolean isPlayerFlag(Flag<?> flag) {
    // Because of the pattern match, a flag that is not a StateFlag is never a player flag.
    return flag instanceof StateFlag sf && (sf.memberBypass() || EXTRA.contains(sf));
  }

  /**
   * All registered player flags.
   */
  public static List<StateFlag> playerFlags() {
    List<StateFlag> out = new ArrayList<>();
    for (Flag<?> f : FlagRegistry.all()) {
      if (isPlayerFlag(f)) {
        out.add((StateFlag) f);
      }
    }
    return out;
  }

  /**
   * Region types with owner lists - plots for sale, claims and offices.
   */
  public static boolean hasLists(Region r) {
    var t = r.type();
    // Any other type is skipped by home, and migrate returns false for it.
    return t == RegionType.PLOT_FOR_SALE
        || t == RegionType.CLAIM
        || t == RegionType.OPEN_FOR_BUYING;
  }

  /**
   * This zone's own value in the list for a flag, ignoring inheritance.
   */
  @Nullable
  public static State own(Region r, String list, StateFlag flag) {
    CompoundTag lists = r.typeData().m_128469_(KEY);
    String v = lists.m_128469_(storeKey(list)).m_128461_(flag.name());
    // Only the exact strings allow and deny count. A missing key or any other text gives null,
    // meaning unset on this zone.
    return v.equals("allow")
        ? State.ALLOW
        : v.equals("deny") ? State.DENY : null;
  }

  public static void set(Region r, String list, StateFlag flag, @Nullable State value) {
    CompoundTag lists = r.typeData().m_128469_(KEY);
    CompoundTag one = lists.m_128469_(storeKey(list));
    if (value == null) {
      one.m_128473_(flag.name());
    } else {
      one.m_128359_(flag.name(), value == State.ALLOW ? "allow" : "deny");
    }
    // After every change, the sub-compound and then the outer compound are written back, or
    // removed once empty, so a fully cleared zone keeps no ownerFlags key.
    if (one.m_128456_()) {
      lists.m_128473_(storeKey(list));
    } else {
      lists.m_128365_(storeKey(list), one);
    }
    if (lists.m_128456_()) {
      r.typeData().m_128473_(KEY);
    } else {
      r.typeData().m_128365_(KEY, lists);
    }
  }

  /** Every flag set in one list on one zone. */
  public static Map<String, String> values(Region r, String list) {
    Map<String, String> out = new LinkedHashMap<>();
    CompoundTag one = r.typeData().m_128469_(KEY).m_128469_(storeKey(list));
    for (String k : one.m_128431_()) {
      out.put(k, one.m_128461_(k));
    }
    return out;
  }

  /** Drop the members override ({@link #MEMBER_SET}). */
  public static void resetMembers(Region r) {
    // Leaves the owners and members lists alone, and prunes KEY only when nothing else remains.
    CompoundTag lists = r.typeData().m_128469_(KEY);
    lists.m_128473_(MEMBER_SET);
    if (lists.m_128456_()) {
      r.typeData().m_128473_(KEY);
    } else {
      r.typeData().m_128365_(KEY, lists);
    }
  }

  /**
   * A list's value for a flag: this zone's own first, then its ancestors'
   * (at most 32 steps).
   */
  @Nullable
  public static State inherited(RegionStore store, Region r, String list, StateFlag flag) {
    int steps = 0;
    // The first zone with its own value wins, so a child's ALLOW overrides a parent's DENY. The
    // 32-hop cap keeps a looping parent chain from running forever.
    for (Region at = r; steps < 32 && at != null; at = store.parentOf(at), steps++) {
      State v = own(at, list, flag);
      if (v != null) {
        return v;
      }
    }
    return null;
  }

  /**
   * The typed list name (trimmed, lowercased) when it is visitors, owners
   * or members, else {@code null}.
   */
  @Nullable
  public static String listName(String typed) {
    String t = typed.trim().toLowerCase(Locale.ROOT);
    // Also accepts visitors, a name that storeKey rejects, so callers must handle it themselves.
    return !t.equals(VISITORS) && !t.equals(OWNERS) && !t.equals(MEMBERS) ? null : t;
  }

  /**
   * The inherited owners-list value for a flag or its fallbacks;
   * member-bypass flags default to ALLOW.
   */
  @Nullable
  public static State ownersValue(RegionStore store, Region r, StateFlag flag) {
    // Each flag in the fallback chain is tried across the whole ancestor chain before the next
    // one. For a flag with fallback B, an ancestor's value for the flag beats this zone's own
    // value for B.
    for (StateFlag f = flag; f != null; f = f.fallback()) {
      State v = inherited(store, r, OWNERS, f);
      if (v != null) {
        return v;
      }
    }
    // When nothing is set anywhere, member-bypass flags come out ALLOW and other flags null, so
    // ownerMaySetForMembers passes unless a DENY is stored.
    return flag.memberBypass() ? State.ALLOW : null;
  }

  /**
   * The members value for a flag: the zone's own override first, then the
   * inherited members list, each through the flag's fallbacks.
   */
  @Nullable
  public static State membersValue(RegionStore store, Region r, StateFlag flag) {
    // The override is read from this zone only, never from its ancestors. An override value for
    // the flag or any of its fallbacks beats every members-list value.
    for (StateFlag f = flag; f != null; f = f.fallback()) {
      State v = own(r, MEMBER_SET, f);
      if (v != null) {
        return v;
      }
    }
    for (StateFlag f = flag; f != null; f = f.fallback()) {
      State v = inherited(store, r, MEMBERS, f);
      if (v != null) {
        return v;
      }
    }
    return null;
  }

  /**
   * Whether the owner of this zone may set this flag for members: a player
   * flag the owners list doesn't deny.
   */
  public static boolean ownerMaySetForMembers(RegionStore store, Region r, StateFlag flag) {
    return isPlayerFlag(flag) && ownersValue(store, r, flag) != State.DENY;
  }

  /**
   * The zone deciding a player's flag ({@link #home}): {@code owner} is true
   * when the player owns it, false when they are only a member.
   */
  public record Home(Region region, boolean owner) {
  }

  /**
   * The zone whose lists decide this player's player flag, or null. Among
   * the highest-priority zones in {@code applicable} (global and
   * passthrough zones skipped), the first with lists the player owns,
   * else the first they are a member of. Null without a player or for a
   * flag that is not a player flag.
   */
  @Nullable
  public static Home home(List<Region> applicable, StateFlag flag, @Nullable Player player) {
    if (player == null || !isPlayerFlag(flag)) {
      return null;
    }
    UUID id = player.m_20148_();
    Integer top = null;
    Region member = null;
    for (Region r : applicable) {
      // Global zones and those with PASSTHROUGH at ALLOW are skipped before the priority is taken,
      // so they never set the top level.
      if (r.isGlobal() || r.flag(Flags.PASSTHROUGH) == State.ALLOW) {
        continue;
      }
      if (top == null) {
        top = r.priority();
      } else if (r.priority() != top) {
        // Relies on applicable keeping equal priorities together, highest first. With priorities
        // 10, 10, 5, only the two 10s are examined.
        break; // only the top priority counts
      }
      if (!hasLists(r)) {
        continue;
      }
      // An owner match returns at once. A member match is only remembered, and is used if no
      // top-priority zone has the player as its owner.
      if (r.isOwner(id)) {
        return new Home(r, true);
      }
      if (member == null && r.isMember(id)) {
        member = r;
      }
    }
    return member == null ? null : new Home(member, false);
  }

  /**
   * One-time conversion for zones that predate owner lists: a member-bypass
   * flag with no owners value, denied on the zone itself (unless a claim's
   * allowed list covers it) or, when unset there, by the nearest list-less
   * ancestor that sets it, becomes an explicit owners-list DENY. Returns
   * whether anything was written.
   */
  public static boolean migrate(RegionStore store, Region r) {
    if (!r.beforeOwnerFlags()) {
      return false;
    }
    // Marked as checked before the list test, so regions without lists are not examined again
    // either.
    r.ownerFlagsChecked();
    if (!hasLists(r)) {
      return false;
    }
    List<String> buyerMay =
        r.type() == RegionType.CLAIM ? ClaimFlags.allowedFor(store, r) : List.of();
    boolean any = false;
    for (StateFlag f : playerFlags()) {
      if (!f.memberBypass() || own(r, OWNERS, f) != null) {
        continue;
      }
      State v = r.flag(f);
      // For example, BUILD denied directly on a claim whose allowlist lacks build becomes an
      // owners-list DENY. An ALLOW on the zone converts nothing.
      boolean deny = v == State.DENY && !buyerMay.contains(f.name());
      if (v == null) {
        // Runs only when the zone leaves the flag unset. It walks up through ancestors without
        // lists and stops at the first one that sets the flag, or at any ancestor with lists, in
        // which case nothing is converted.
        for (Region p = store.parentOf(r); p != null && !hasLists(p); p = store.parentOf(p)) {
          State up = p.flag(f);
          if (up != null) {
            deny = up == State.DENY;
            break;
          }
        }
      }
      if (deny) {
        set(r, OWNERS, f, State.DENY);
        any = true;
      }
    }
    return any;
  }

  /**
   * Run the conversion over every region in a store; returns how many
   * changed.
   */
  public static int migrate(RegionStore store) {
    int changed = 0;
    // Loops over a snapshot of store.all(), so the pass reads a fixed set of regions even if the
    // store's collection changes meanwhile.
    for (Region r : new ArrayList<>(store.all())) {
      if (migrate(store, r)) {
        changed++;
      }
    }
    return changed;
  }
}
